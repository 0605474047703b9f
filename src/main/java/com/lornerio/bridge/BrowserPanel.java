package com.lornerio.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** Hands out the in-app browser's WebView (main thread only). */
public final class BrowserPanel {

    /** The shared browser WebView, made on first use; opens the browser screen when none is open. */
    public static WebView obtainWebView(Context context) {
        WebView view = BrowserActivity.webView;
        if (view == null) {
            view = new WebView(context.getApplicationContext());
            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            view.setWebViewClient(new BrowserPageClient());
            BrowserActivity.webView = view;
        }
        if (BrowserActivity.instance == null) {
            Intent intent = new Intent(context, BrowserActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        return view;
    }
}
