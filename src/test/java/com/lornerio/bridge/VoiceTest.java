package com.lornerio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;

import com.lornerio.stubs.PageLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** H3 voice input, H4 speech out, and the spoken API answers, through the recogniser and TTS shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLog.class)
public class VoiceTest {
    final List<String> js = PageLog.scripts;
    HudActivity hud;
    HudActivity.Api page;
    ShadowTextToSpeech engine;

    @Before
    public void open() {
        js.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The phone has a speech recognition service.
        ComponentName recognizer = new ComponentName("com.google.android.googlequicksearchbox", "Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        hud = Robolectric.buildActivity(HudActivity.class).setup().get();
        page = (HudActivity.Api) shadowOf(hud.webView).getJavascriptInterface("Android");
        engine = shadowOf(hud.voice.tts);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        hud.getWorker().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android.apiAsync: the arguments of its __rbt.resolve (id, code, type, value, extras). */
    JSONArray api(String method, String path, String body) throws Exception {
        int id = js.size() + 1;
        page.apiAsync(id, method, path, body, false);
        String[] answer = new String[1];
        LiveTest.until(() -> (answer[0] = js.stream().filter(s -> s.startsWith("__rbt.resolve(" + id + ",")).findFirst().orElse(null)) != null);
        return new JSONArray("[" + answer[0].substring(14, answer[0].length() - 1) + "]");
    }

    static Bundle heard(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return b;
    }

    @Test
    public void micHearsPartialsLevelAndResultThenRunsTheTurnAndErrorsGiveHints() throws Exception {
        page.mic();
        settle();
        ShadowSpeechRecognizer rec = shadowOf(hud.voice.recognizer);
        assertEquals("en-IN", rec.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        rec.triggerOnRmsChanged(4f);
        rec.triggerOnPartialResults(heard("what time"));
        rec.triggerOnResults(heard(" what time is it "));
        settle();
        assertTrue(js.contains("hud.onLevel(0.5)"));
        assertTrue(js.contains("hud.onPartial(\"what time\")"));
        assertTrue(js.contains("hud.onUser(\"what time is it\")"));
        String reply = "I need a Gemini API key to think, Sir. Open settings and add your key.";
        assertTrue(js.contains("hud.onReply(\"" + reply + "\")"));
        assertEquals(reply, engine.getLastSpokenText());

        page.mic();
        settle();
        rec.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        settle();
        assertTrue(js.contains("hud.onHint('Speech recognition needs the internet.')"));
        page.mic();
        page.stopMic();
        settle();
        assertFalse(hud.voice.listening);
    }

    @Test
    public void handsFreeReopensTheMicAfterTheReplyAndStopSpeakingStopsTheEngine() throws Exception {
        page.save("{\"handsFree\":true}");
        page.send("hello");
        settle();
        assertEquals(null, hud.voice.recognizer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(hud.voice.listening);

        hud.voice.speak("A long answer that he does not want to hear to the end.");
        assertTrue(hud.voice.speaking);
        page.stopSpeaking();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.isStopped());
        assertFalse(hud.voice.speaking);
    }

    @Test
    public void spokenAnswersAreSynthesisedToAFileAndSentAsBase64() throws Exception {
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        String line = "The lights are off and the doors are locked.";
        JSONArray say = api("GET", "/api/say?text=" + android.net.Uri.encode(line), "");
        assertEquals(200, say.getInt(1));
        assertEquals("b64:audio/wav", say.getString(2));
        // The shadow engine writes the text itself into the file it synthesises.
        assertEquals(line + "\n", new String(Base64.decode(say.getString(3), Base64.DEFAULT), "UTF-8"));
        hud.prefs.saveName("Aditya Narayanan Krishnamurthy");
        assertEquals(200, api("GET", "/api/boot-audio", "").getInt(1));
        assertEquals("Hello, Aditya Narayanan Krishnamurthy. I am Lornerio.", engine.getLastSynthesizeToFileText());
        // A file too short to hold samples: 503.
        assertEquals(503, api("GET", "/api/laugh", "").getInt(1));
        assertEquals(400, api("GET", "/api/say?text=%20", "").getInt(1));
        api("POST", "/__phone/tts", "{\"text\":\"Battery is at forty percent.\"}");
        assertEquals("Battery is at forty percent.", engine.getLastSpokenText());
    }

    @Test
    public void ttsVoiceListsOfflineIndianEnglishVoicesAndPicksOne() throws Exception {
        Locale india = new Locale("en", "IN");
        ShadowTextToSpeech.addVoice(new Voice("en-in-x-ahp-local", india, 400, 200, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-in-x-ahp-network", india, 400, 200, true, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-iol-local", Locale.US, 400, 200, false, Collections.emptySet()));
        JSONArray options = new JSONObject(api("GET", "/api/tts-voice", "").getString(3)).getJSONArray("options");
        assertEquals("[\"auto\",\"en-in-x-ahp-local\",\"robot\"]", keys(options));

        assertTrue(new JSONObject(api("POST", "/api/tts-voice", "{\"key\":\"en-in-x-ahp-local\"}").getString(3)).getBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en-in-x-ahp-local", engine.getCurrentVoice().getName());
        assertFalse(new JSONObject(api("POST", "/api/tts-voice", "{\"key\":\"en-us-x-iol-local\"}").getString(3)).getBoolean("ok"));
    }

    static String keys(JSONArray options) {
        JSONArray keys = new JSONArray();
        for (int i = 0; i < options.length(); i++) keys.put(options.optJSONObject(i).optString("key"));
        return keys.toString();
    }
}
