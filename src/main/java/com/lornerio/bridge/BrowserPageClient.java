/*
 * Tracks page loads through BrowserActivity's static fields: a starting load clears pageLoaded,
 * and a finished one sets it, stores the URL (empty when null) and posts a TitleUpdater.
 */
package com.lornerio.bridge;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class BrowserPageClient extends WebViewClient {
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        BrowserActivity.pageLoaded = false;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        BrowserActivity.pageLoaded = true;
        BrowserActivity.currentUrl = url == null ? "" : url;
        BrowserActivity.handler.post(new TitleUpdater());
    }
}
