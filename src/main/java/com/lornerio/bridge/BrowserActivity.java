package com.lornerio.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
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
        setContentView(R.layout.browser);
        bar = findViewById(R.id.bar);
        bar.setText(currentUrl);
        WebView view = BrowserPanel.obtainWebView(this);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ((ViewGroup) findViewById(R.id.page)).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
