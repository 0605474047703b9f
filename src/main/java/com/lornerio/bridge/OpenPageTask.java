package com.lornerio.bridge;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

import app.assistant.ToolResultMapper;

/**
 * Kind 2 (run on the main thread): hands the site's hidden WebView to views[0] and releases the
 * latch. The view is made on first use: a desktop-sized, invisible, untouchable overlay window
 * that loads the site; SessionRunnable kind 9 takes it down again.
 */
public final class OpenPageTask implements Runnable {
    public final WebView[] views;
    public final HudActivity activity;
    public final Site site;
    public final CountDownLatch latch;

    public OpenPageTask(WebView[] views, HudActivity activity, Site site, CountDownLatch latch, int kind) {
        this.views = views;
        this.activity = activity;
        this.site = site;
        this.latch = latch;
    }

    @Override
    public final void run() {
        WebView view = (WebView) WebSiteBridge.webViews.get(this.site);
        if (view == null) {
            Context app = this.activity.getApplicationContext();
            view = new WebView(app);
            WebSiteBridge.configureWebView(view);
            view.setWebViewClient(new PageLoadTracker(this.site));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(1280, 900,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.alpha = 0f;
            // Without the overlay permission the page still loads, only off-window.
            try {
                ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
            } catch (Exception e) {
            }
            WebSiteBridge.webViews.put(this.site, view);
            WebSiteBridge.loadStates.put(this.site, Boolean.FALSE);
            view.loadUrl((String) new ToolResultMapper(19).invoke(this.site));
        }
        this.views[0] = view;
        this.latch.countDown();
    }
}
