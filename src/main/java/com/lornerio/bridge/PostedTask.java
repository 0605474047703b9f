package com.lornerio.bridge;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

/**
 * Work handed to another thread, by kind: 2 runs the action he confirmed during Live, 5 evaluates
 * a script in a WebView (posted to the main thread).
 */
public final class PostedTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public PostedTask(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                Pair pending = (Pair) first;
                String callKey = (String) second;
                GeminiLiveSession session = (GeminiLiveSession) third;
                String out;
                try {
                    out = (String) ((Function0) pending.getSecond()).invoke();
                } catch (Exception e) {
                    out = "Failed: " + e.getMessage();
                }
                BridgeService.log("confirmed -> " + out);
                // Cached under the call's key, so the model calling it again this turn gets the
                // result instead of a second run.
                session.pendingCalls.put(callKey, new Pair<>(System.currentTimeMillis(), out));
                session.sendSystemNote("He said yes and it was run. Result: " + out + " Say so in a few words.");
                return;
            }
            default: {
                WebView webView = (WebView) first;
                webView.evaluateJavascript((String) second, (ValueCallback<String>) third);
            }
        }
    }
}
