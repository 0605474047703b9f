/*
 * Carries one UI action for a HudActivity, with a string argument whose meaning depends on action.
 * These include loading a URL in the browser WebView, asking the assistant and posting its reply,
 * running JavaScript, toasts, language and licence updates, routing typed or suggested text, and
 * sending text to the live session. Several cases report back to the page through runJs callbacks
 * such as hud.onState and hud.onLicence.
 */
package com.lornerio.bridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;
import android.widget.Toast;

import settings.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public final class HudTextTask implements Runnable {
    public final int action;
    public final HudActivity activity;
    public final String argument;

    public HudTextTask(HudActivity activity, String argument, int action) {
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
                // These shared statics are set before loadUrl, so the new URL reads as not yet
                // loaded until the page finishes.
                BrowserActivity.currentUrl = cur;
                BrowserActivity.pageLoaded = false;
                web.loadUrl(cur);
                return;
            }
            case 1: {
                hud = this.activity;
                String cmd = this.argument;

                BrainResult resp;
                try {
                    GeminiAssistant assistant = hud.brain;
                    // Any exception becomes an error BrainResult, so a reply is always posted.
                    // Example: a message "timeout" gives "Something went wrong: timeout", and a
                    // null message gives "...: null".
                    resp = assistant.reply(cmd, false);
                } catch (Exception e) {
                    resp = new BrainResult("Something went wrong: " + e.getMessage(), false);
                }
                // The reply is handed to the main handler, and SessionRunnable kind 0 runs it there.
                Handler handler = hud.main;
                handler.post(new SessionRunnable(hud, 0, resp));
                return;
            }
            case 2: {
                hud = this.activity;
                String code = this.argument;

                // Failures are dropped, for example when webView is null. A null callback discards
                // the script's result.
                try {
                    WebView web = hud.webView;
                    web.evaluateJavascript(code, null);
                } catch (Exception e) {
                }

                return;
            }
            case 3: {
                hud = this.activity;
                String line = this.argument;
                Toast.makeText(hud, line, Toast.LENGTH_SHORT).show();

                return;
            }
            case 4: {
                hud = this.activity;
                String lang = this.argument;

                SpeechController voice = hud.voice;
                // languageCode is stored even when TTS is not ready. Voice settings are applied
                // only once ttsReady is true.
                voice.languageCode = lang;
                if (voice.ttsReady) {
                    voice.applyVoiceSettings();
                }

                SpeechController current = hud.voice;
                Prefs prefs = hud.prefs;

                // The speech locale is reread from prefs, defaulting to "en-IN", not taken from
                // the argument. The state JSON is quoted, then parsed on the page.
                current.speechLocale = prefs.getString("stt_lang", "en-IN");
                String state = hud.statusJson().toString();
                hud.runJs("hud.onState(JSON.parse(" + HudActivity.jsonQuote(state) + "))");
                return;
            }
            case 5: {
                hud = this.activity;
                String key = this.argument;
                LicenceConfig config = LicenceConfig.INSTANCE;
                Prefs prefs = hud.prefs;
                JSONObject info = LicenceConfig.activate(hud, prefs, key);
                // Example: {"code":"expired"} logs "expired". {"ok":true} logs "ok". {} logs "?".
                String status = info.optString("code", info.optBoolean("ok") ? "ok" : "?");
                BridgeService.log("licence: ".concat(status));
                Prefs data = hud.prefs;
                // The status is recomputed after activation, so the page sees the new licence
                // state.
                hud.runJs("hud.onLicence(" + config.status(hud, data).toJson() + ")");
                return;
            }
            case 6: {
                hud = this.activity;
                String suggestion = this.argument;

                Prefs data = hud.prefs;
                // With app assets the page's runCommand handles the suggestion. Otherwise it is
                // submitted natively.
                if (data.useAppAssets()) {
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
                // Live takes text only once its setup is done; until then this waits for it.
                GeminiLiveSession live = hud.live;
                if (!live.setupComplete) {
                    // The listener clears itself and reposts this same task on the main handler,
                    // so case 7 runs again with the same text.
                    live.readyListener = () -> {
                        live.readyListener = null;
                        activity.main.post(this);
                    };
                    // This check is repeated in case setup finished just before the listener was
                    // set. In that case the listener is dropped and the text is sent now.
                    if (!live.setupComplete) {
                        return;
                    }
                    live.readyListener = null;
                }

                String command;
                try {
                    // Example: text "hi" becomes {"type":"text","text":"hi"}.
                    command = (new JSONObject()).put("type", "text").put("text", text).toString();
                } catch (JSONException e) {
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
                // Api.openUrl
                try {
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.argument)));
                } catch (Exception e) {
                }
                return;
            }
            case 10: {
                // Api.buy: the plan's purchase page.
                hud = this.activity;
                try {
                    hud.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LicenceConfig.purchaseUrl(hud, this.argument))));
                } catch (Exception e) {
                }
                return;
            }
            case 11: {
                // Api.send: typed send closes the open mic first.
                hud = this.activity;
                SpeechController voice = hud.voice;
                // Listening is marked off before the recognizer is cancelled. A cancel failure is
                // ignored so the text is still submitted.
                voice.listening = false;
                try {
                    SpeechRecognizer recognizer = voice.recognizer;
                    if (recognizer != null) {
                        recognizer.cancel();
                    }
                } catch (Exception e) {
                }
                hud.submitUserText(this.argument);
                return;
            }
            case 12: {
                // Api.activate
                hud = this.activity;
                Prefs prefs = hud.prefs;
                JSONObject result = LicenceConfig.activate(hud, prefs, this.argument);
                if (result.optBoolean("ok")) {
                    // force skips refreshPack's age check, so a fresh pack is requested right
                    // after a successful activation.
                    LicenceManager.refreshPack(hud, prefs, true);
                }
                hud.runJs("hud.onActivate(" + result + ")");
                // The activation result is reported first, then the current licence status, so the
                // page gets both callbacks.
                hud.runJs("hud.onLicence(" + LicenceConfig.status(hud, prefs).toJson() + ")");
                return;
            }
            default:
                // Api.liveSend; covers 13 and every other unmatched value, including negatives.
                this.activity.handleLiveCommand(this.argument);
        }

    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
