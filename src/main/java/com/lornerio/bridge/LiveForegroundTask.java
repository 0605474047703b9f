package com.lornerio.bridge;

/** Runs on the Live service's handler when the HUD leaves (true) or comes back to (false) the screen. */
public final class LiveForegroundTask implements Runnable {
    public final boolean inBackground;
    public final LiveService service;

    public LiveForegroundTask(boolean inBackground, LiveService service) {
        this.inBackground = inBackground;
        this.service = service;
    }

    @Override
    public void run() {
        service.showBubble(inBackground);
    }
}
