package common;

import com.lornerio.bridge.HudActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** The Live session's UI side: its state, fall-backs and tool results go to the HUD page. */
public final class LiveListener {
    public final HudActivity owner;

    public LiveListener(int kind, HudActivity owner) {
        this.owner = owner;
    }

    /** state is "off", "connecting", "listening" or "speaking". */
    public final void showStatus(String state) {
        send("state", "state", state);
    }

    /** Live voice cannot go on; the page falls back to the mic button and shows why. */
    public final void showFallback(String msg) {
        send("fallback", "why", msg);
    }

    public final void onToolResult(String name, String out) {
        try {
            owner.sendLive(new JSONObject().put("type", "tool").put("name", name).put("result", out));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends {"type": type, key: value} to the page. */
    public void send(String type, String key, String value) {
        try {
            owner.sendLive(new JSONObject().put("type", type).put(key, value));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
