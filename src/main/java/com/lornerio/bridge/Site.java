package com.lornerio.bridge;

/**
 * The chat sites WebSiteBridge reads through a hidden WebView. The order matters: its scripts are
 * picked by ordinal.
 */
public enum Site {
    WHATSAPP("whatsapp", "com.whatsapp", "WhatsApp", "https://web.whatsapp.com/"),
    INSTAGRAM("instagram", "com.instagram.android", "Instagram", "https://www.instagram.com/direct/inbox/"),
    FACEBOOK("facebook", "com.facebook.orca", "Facebook", "https://www.facebook.com/messages/"),
    TELEGRAM("telegram", "org.telegram.messenger", "Telegram", "https://web.telegram.org/k/");

    /** Short name used in logs and message ids. */
    public final String label;
    /** Package of the phone app whose messages the site stands in for. */
    public final String pkg;
    /** The app's name as spoken. */
    public final String app;
    public final String url;

    Site(String label, String pkg, String app, String url) {
        this.label = label;
        this.pkg = pkg;
        this.app = app;
        this.url = url;
    }
}
