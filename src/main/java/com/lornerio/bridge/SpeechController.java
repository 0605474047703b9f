package com.lornerio.bridge;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import app.assistant.ToolResultMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The phone's text-to-speech and speech recogniser for the HUD. */
public final class SpeechController {
    public final HudActivity hud;
    public final Context context;
    // Posts voice changes to the main thread.
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextToSpeech tts;
    public volatile boolean ttsReady;
    public volatile boolean speaking;
    public volatile boolean listening;
    public SpeechRecognizer recognizer;
    // Set by a real result; errors that follow it in the same listening turn are not shown.
    public volatile boolean resultDelivered;
    public String speechLocale = "en-IN";
    // "hi" speaks Hindi, anything else English.
    public String languageCode = "en";
    // A phone voice by name; blank keeps the language's default voice.
    public String voiceName = "";
    // Utterances synthesised to a file, counted down by TtsProgressListener when done.
    public final Map<String, CountDownLatch> latches = new ConcurrentHashMap<>();
    // Numbers utterance IDs.
    public int counter;

    public SpeechController(HudActivity hud, Context context) {
        this.hud = hud;
        this.context = context;
    }

    public void speak(String text) {
        // Text from another thread (a page request) is spoken from the main thread, as the HUD's
        // own replies are: SessionRunnable kind 8 speaks it there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new SessionRunnable(this, 8, text));
            return;
        }
        TextToSpeech engine = tts;
        if (engine == null || !ttsReady) {
            hud.onSpeakingDone();
            return;
        }
        speaking = true;
        hud.runJs("hud.onState('speaking')");
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), "s" + (++counter));
    }

    /** Sets the reply language, then the chosen phone voice if it is installed. */
    public void applyVoiceSettings() {
        TextToSpeech engine = tts;
        if (engine == null) {
            return;
        }
        try {
            engine.setLanguage("hi".equals(languageCode) ? new Locale("hi", "IN") : new Locale("en", "IN"));
            if (!StringsKt.isBlank(voiceName)) {
                for (Voice voice : engine.getVoices()) {
                    if (voice.getName().equals(voiceName)) {
                        engine.setVoice(voice);
                        break;
                    }
                }
            }
        } catch (Exception e) {}
    }

    /** The phone voices he can pick: English (India), offline, as {"key", "label"} by name. */
    public JSONArray voiceOptions() {
        JSONArray options = new JSONArray();
        TextToSpeech engine = tts;
        if (engine == null || !ttsReady) {
            return options;
        }
        Function1 notEnglish = new ToolResultMapper(25);
        Function1 notIndian = new ToolResultMapper(26);
        Function1 online = new ToolResultMapper(27);
        Function1 name = new ToolResultMapper(28);
        ArrayList<String> names = new ArrayList<>();
        try {
            for (Voice voice : engine.getVoices()) {
                if (!(Boolean) notEnglish.invoke(voice) && !(Boolean) notIndian.invoke(voice)
                        && !(Boolean) online.invoke(voice)) {
                    names.add((String) name.invoke(voice));
                }
            }
        } catch (Exception e) {}
        Collections.sort(names);
        try {
            for (String key : names) {
                options.put(new JSONObject().put("key", key).put("label", key));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return options;
    }
}
