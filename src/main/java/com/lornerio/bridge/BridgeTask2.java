package com.lornerio.bridge;

import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import a0.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single Runnable dispatching on action. What argument holds depends on the action code.
 */
public final class BridgeTask2 implements Runnable {
    public final int action;
    public final HudActivity activity;
    public final String argument;

    public BridgeTask2(HudActivity activity, String argument, int action) {
        this.action = action;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public void run() {
        HudActivity hud;
        switch (this.action) {
            case 0: {
                hud = this.activity;
                String cur = this.argument;
                WebView web = BrowserPanel.obtainWebView(hud);
                // Reset before loadUrl, so a true pageLoaded left from the previous page is never
                // read for the new URL.
                BrowserActivity.currentUrl = cur;
                BrowserActivity.pageLoaded = false;
                web.loadUrl(cur);
                return;
            }
            case 1: {
                hud = this.activity;
                String cmd = this.argument;

                SpeechLine resp;
                try {
                    GeminiAssistant assistant = hud.brain;
                    // Any exception still produces a spoken line, so a reply is always posted.
                    resp = assistant.respond(cmd, false);
                } catch (Exception e) {
                    resp = new SpeechLine("Something went wrong: " + e.getMessage(), false);
                }
                // The reply is handed to the main handler, and BridgeTask3 action 0 runs it there.
                Handler handler = hud.mainHandler;
                handler.post(new BridgeTask3(hud, 0, resp));
                return;
            }
            case 2: {
                hud = this.activity;
                String code = this.argument;

                try {
                    WebView web = hud.webView;
                    // Errors from the page script call are ignored.
                    web.evaluateJavascript(code, null);
                } catch (Exception e) {
                }

                return;
            }
            case 3: {
                hud = this.activity;
                String line = this.argument;
                // 0 is Toast.LENGTH_SHORT.
                Toast.makeText(hud, line, 0).show();

                return;
            }
            case 4: {
                hud = this.activity;
                String lang = this.argument;

                SpeechController voice = hud.voice;
                // The language is always stored, but is applied now only if TTS is ready.
                voice.languageCode = lang;
                if (voice.ttsReady) {
                    voice.applyVoiceSettings();
                }

                SpeechController current = hud.voice;
                Prefs prefs = hud.prefs;

                // Falls back to "en-IN" when "stt_lang" has never been set.
                current.speechLocale = prefs.getString("stt_lang", "en-IN");
                String state = hud.statusJson().toString();
                // jsonQuote makes the state a JS string literal, which the page then parses back
                // into an object.
                hud.runJs("hud.onState(JSON.parse(" + HudActivity.jsonQuote(state) + "))");
                return;
            }
            case 5: {
                hud = this.activity;
                String key = this.argument;
                LicenceConfig config = LicenceConfig.INSTANCE;
                Prefs prefs = hud.prefs;
                JSONObject info = LicenceConfig.activate(hud, prefs, key);
                // When there is no "code", the status is "ok" or "?" depending on "ok".
                String status = info.optString("code", info.optBoolean("ok") ? "ok" : "?");
                l1.d_2.x("licence: ".concat(status));
                Prefs data = hud.prefs;
                hud.runJs("hud.onLicence(" + config.status(hud, data).toJson() + ")");
                return;
            }
            case 6: {
                hud = this.activity;
                String suggestion = this.argument;

                Prefs data = hud.prefs;
                if (data.commandsViaHud()) {
                    hud.runJs("runCommand(" + HudActivity.jsonQuote(suggestion) + ")");
                }
                else {
                    hud.submitUserText(suggestion);
                }
                return;
            }
            case 7: {
                hud = this.activity;
                String text = this.argument;

                String command;
                try {
                    command = (new JSONObject()).put("type", "text").put("text", text).toString();
                } catch (JSONException e) {
                    // A JSONException is not expected for these string puts. It is rethrown
                    // unchecked.
                    throw sneakyThrow(e);
                }
                hud.handleLiveCommand(command);
                return;
            }
            case 8: {
                hud = this.activity;
                String text = this.argument;

                hud.submitUserText(text);
                return;
            }
            case 9: {
                HudActivity.Api.runOpenUrl(this.activity, this.argument);
                return;
            }
            case 10: {
                HudActivity.Api.runBuy(this.activity, this.argument);
                return;
            }
            case 11: {
                HudActivity.Api.runSend(this.activity, this.argument);
                return;
            }
            case 12: {
                HudActivity.Api.runActivate(this.activity, this.argument);
                return;
            }
            default:
                // Covers 13 and every other unmatched value, including negatives.
                HudActivity.Api.runLiveSend(this.activity, this.argument);
        }

    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
