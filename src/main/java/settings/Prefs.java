package settings;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in one SharedPreferences file. */
public final class Prefs {
    public final SharedPreferences sharedPrefs;

    public Prefs(Context context, int mode) {
        this.sharedPrefs = context.getSharedPreferences("lornerio", Context.MODE_PRIVATE);
    }

    public String getString(String key, String fallback) {
        return sharedPrefs.getString(key, fallback);
    }

    public void putString(String key, String value) {
        sharedPrefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        sharedPrefs.edit().putBoolean(key, value).apply();
    }

    public void putLong(String key, long value) {
        sharedPrefs.edit().putLong(key, value).apply();
    }

    /** How the assistant addresses the user. */
    public String userName() {
        String name = getString("name", "").trim();
        return name.isEmpty() ? "Sir" : name;
    }

    public void saveName(String name) {
        putString("name", name.trim());
    }

    public String geminiKey() {
        return getString("gemini_key", "").trim();
    }

    public void saveGeminiKey(String key) {
        putString("gemini_key", key.trim());
    }

    public String model() {
        return getString("gemini_model", "gemini-2.5-flash");
    }

    public String replyLang() {
        return getString("reply_lang", "en");
    }

    public void saveReplyLang(String lang) {
        putString("reply_lang", lang.trim());
    }

    /** Whether the terminal page is served from the app's assets instead of the HUD page. */
    public boolean useAppAssets() {
        return sharedPrefs.getBoolean("pc_hud", false);
    }

    public boolean useBubble() {
        return sharedPrefs.getBoolean("bubble", false);
    }

    public String licenceKey() {
        return getString("licence_key", "");
    }

    /** The PC the link connects to. */
    public String host() {
        return getString("host", "");
    }

    /** Free commands left on this phone; -1 until the licence server has said. */
    public int trialLeft() {
        return sharedPrefs.getInt("trial_left", -1);
    }
}
