/*
 * Records each Site's load state in the shared WebSiteBridge.loadStates map. Every page start
 * stores false and every finish stores true, overwriting the previous value.
 */
package com.lornerio.bridge;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Marks a tab's WebView page as loading or loaded. */
public final class PageLoadTracker extends WebViewClient {
    public final Site hostTab;

    public PageLoadTracker(Site site) {
        hostTab = site;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        WebSiteBridge.loadStates.put(hostTab, Boolean.FALSE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        WebSiteBridge.loadStates.put(hostTab, Boolean.TRUE);
    }
}
