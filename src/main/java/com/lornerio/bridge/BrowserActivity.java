package com.lornerio.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The in-app browser: a bar with the page's address over the shared WebView. The page lives in
 * the statics, so site tools can read and act on it while this screen is closed.
 */
public final class BrowserActivity extends Activity {
    public static volatile WebView webView;
    public static volatile String currentUrl = "";
    public static volatile boolean pageLoaded;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /** The open browser screen, null while none is open. */
    public static volatile BrowserActivity instance;

    public TextView bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        bar = new TextView(this);
        bar.setSingleLine(true);
        bar.setPadding(24, 16, 24, 16);
        bar.setText(currentUrl);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        WebView view = BrowserPanel.obtainWebView(this);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        WebView view = webView;
        if (view != null && view.canGoBack()) {
            view.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // The page stays alive for the site tools; only this screen lets go of it.
        WebView view = webView;
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        super.onDestroy();
    }
}
