package com.lornerio.bridge;

/** Shows the Live mic level (0..1) on the bubble; posted on the HUD's main handler. */
public final class LevelTask implements Runnable {
    public final float level;

    public LevelTask(HudActivity hud, float level) {
        this.level = level;
    }

    @Override
    public void run() {
        LiveService service = LiveService.instance;
        if (service != null) {
            service.showLevel(level);
        }
    }
}
