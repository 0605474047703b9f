package com.lornerio.bridge;

import android.widget.TextView;

// Shows the browser's current URL in its bar.
public final class TitleUpdater implements Runnable {
    @Override
    public final void run() {
        // Reads currentUrl when it runs, not when it was posted. Does nothing while no
        // BrowserActivity instance is set.
        BrowserActivity activity = BrowserActivity.instance;
        if (activity != null) {
            TextView bar = activity.bar;
            bar.setText(BrowserActivity.currentUrl);
        }
    }
}
