/*
 * Drives HudActivity under Robolectric to test its spoken side: the speech recogniser, hands-free
 * mic reopening, text-to-speech sent as base64, voice choice, transcription, and Live voice
 * sessions against GeminiStub. Each test calls launch first, which builds the activity against the
 * stub, takes the page's "Android" JavaScript bridge and reports the TTS engine ready. The tests
 * then call bridge methods and wait on the scripts that PageLog records in the shared list js.
 * until, await and settle move the main looper's clock and the app's worker forward, and they give
 * real threads time, because the stubs answer on their own threads.
 */
package com.lornerio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.lornerio.stubs.ElevenLabsStub;
import com.lornerio.stubs.GeminiStub;
import com.lornerio.stubs.GroqStub;
import com.lornerio.stubs.PageLog;
import com.lornerio.stubs.PhoneMic;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The spoken API answers (recogniser and TTS shadows) and Live against the Gemini stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLog.class)
public class VoiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> js = PageLog.scripts;
    GeminiStub gemini;
    ActivityController<HudActivity> screen;
    HudActivity hud;
    HudActivity.Api page;
    ShadowTextToSpeech engine;
    final PhoneMic mic = new PhoneMic();

    @Before
    public void open() throws Exception {
        // PageLog.scripts is shared across tests, so it is emptied before each test or earlier
        // scripts would satisfy await.
        js.clear();
        gemini = new GeminiStub().start();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The phone has a speech recognition service.
        ComponentName recognizer = new ComponentName("com.google.android.googlequicksearchbox", "Recognizer");
        // A service that answers the RecognitionService interface lets the app find a recogniser
        // when it opens the mic.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Audio the app records comes from the PhoneMic, so a test sets how loud the mic is
        // through mic.
        ShadowAudioRecord.setSource(mic);
    }

    @After
    public void close() {
        // Ends the Live session before the stub closes, so no socket is left open to a closed
        // server.
        hud.live.disconnect();
        gemini.close();
    }

    void launch(String... extras) {
        Intent intent = new Intent(app, HudActivity.class).putExtra("gemini_url", gemini.url());
        // Extras come as key and value pairs, so an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        screen = Robolectric.buildActivity(HudActivity.class, intent).setup();
        hud = screen.get();
        page = (HudActivity.Api) shadowOf(hud.webView).getJavascriptInterface("Android");
        engine = shadowOf(hud.voice.tts);
        // Fires onInit with SUCCESS by hand so the TTS engine counts as ready before any test
        // speaks.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Runs the main looper (and its clock) until done holds. */
    static void until(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds, each advancing looper time by 100 ms and sleeping 10 ms of real time
        // for the stub and worker threads, before the final assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Until the page was sent a script holding text (quotes unescaped). */
    void await(String text) throws Exception {
        until(() -> {
            // Holds the list's lock while scanning it.
            synchronized (js) {
                // Backslashes are dropped so a quote escaped inside a JSON string matches a plain
                // quote in text.
                return js.stream().anyMatch(s -> s.replace("\\", "").contains(text));
            }
        });
    }

    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for a no-op task on the worker, then idles the looper again for anything the
        // worker posted back.
        hud.getWorker().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android.apiAsync: the arguments of its __rbt.resolve (id, code, type, value, extras). */
    JSONArray api(String method, String path, String body, boolean binary) throws Exception {
        // The id comes from the script count, so it differs from the ids of the resolves already
        // in the list.
        int id = js.size() + 1;
        page.apiAsync(id, method, path, body, binary);
        String[] answer = new String[1];
        // The comma after the id stops id 1 from matching a resolve for id 12.
        until(() -> (answer[0] = js.stream().filter(s -> s.startsWith("__rbt.resolve(" + id + ",")).findFirst().orElse(null)) != null);
        // Cuts the 14 characters of "__rbt.resolve(" and the closing parenthesis, then wraps the
        // rest in brackets so the arguments parse as one JSON array.
        return new JSONArray("[" + answer[0].substring(14, answer[0].length() - 1) + "]");
    }

    JSONObject json(String method, String path, String body, boolean... binary) throws Exception {
        // Index 3 holds the answer's value as JSON text, and any value passed in binary makes the
        // call binary.
        return new JSONObject(api(method, path, body, binary.length > 0).getString(3));
    }

    static Bundle heard(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return b;
    }

    @Test
    public void micHearsPartialsLevelAndResultThenRunsTheTurnAndErrorsGiveHints() throws Exception {
        launch();
        page.mic();
        settle();
        ShadowSpeechRecognizer rec = shadowOf(hud.voice.recognizer);
        // The recogniser is asked for Indian English.
        assertEquals("en-IN", rec.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        rec.triggerOnRmsChanged(4f);
        rec.triggerOnPartialResults(heard("what time"));
        // The final result has padding spaces, and the onUser assert shows they are trimmed.
        rec.triggerOnResults(heard(" what time is it "));
        settle();
        assertTrue(js.contains("hud.onLevel(0.5)"));
        assertTrue(js.contains("hud.onPartial(\"what time\")"));
        assertTrue(js.contains("hud.onUser(\"what time is it\")"));
        // No Gemini key was given, so the turn answers with this canned reply, both on the page
        // and aloud.
        String reply = "I need a Gemini API key to think, Sir. Open settings and add your key.";
        assertTrue(js.contains("hud.onReply(\"" + reply + "\")"));
        assertEquals(reply, engine.getLastSpokenText());

        page.mic();
        settle();
        // A network error turns into a hint on the page, not a reply.
        rec.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        settle();
        assertTrue(js.contains("hud.onHint('Speech recognition needs the internet.')"));
        page.mic();
        page.stopMic();
        settle();
        assertFalse(hud.voice.listening);
    }

    @Test
    public void handsFreeReopensTheMicOnceTheReplyHasBeenSpoken() throws Exception {
        launch();
        page.save("{\"handsFree\":true}");
        page.send("hello");
        settle();
        // The mic does not reopen at once after the turn; 400 ms of looper time later it is
        // listening.
        assertNull(hud.voice.recognizer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(hud.voice.listening);
    }

    @Test
    public void spokenAnswersAreSynthesisedToAFileAndSentAsBase64() throws Exception {
        launch("name", "Aditya Narayanan Krishnamurthy");
        // Makes the shadow engine report success for every synthesis to file.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        String line = "The lights are off and the doors are locked.";
        JSONArray say = api("GET", "/api/say?text=" + line.replace(" ", "%20"), "", false);
        // The answer type names base64 WAV audio.
        assertEquals("b64:audio/wav", say.getString(2));
        // The shadow engine writes the text itself into the file it synthesises.
        assertEquals(line + "\n", new String(Base64.decode(say.getString(3), Base64.DEFAULT), "UTF-8"));
        // Boot audio greets by the name given in the launch extra.
        assertEquals(200, api("GET", "/api/boot-audio", "", false).getInt(1));
        assertEquals("Hello, Aditya Narayanan Krishnamurthy. I am Lornerio.", engine.getLastSynthesizeToFileText());
        // A file too short to hold samples: 503.
        assertEquals(503, api("GET", "/api/laugh", "", false).getInt(1));
        // Text that is only a space is refused with 400.
        assertEquals(400, api("GET", "/api/say?text=%20", "", false).getInt(1));
        // This route speaks aloud, not to a file.
        api("POST", "/__phone/tts", "{\"text\":\"Battery is at forty percent.\"}", false);
        assertEquals("Battery is at forty percent.", engine.getLastSpokenText());
    }

    @Test
    public void ttsVoicePicksAnOfflineIndianEnglishVoiceOrElevenLabs() throws Exception {
        ElevenLabsStub eleven = new ElevenLabsStub().start();
        launch("eleven_url", eleven.url());
        Locale india = new Locale("en", "IN");
        ShadowTextToSpeech.addVoice(new Voice("en-in-x-ahp-local", india, 400, 200, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-in-x-ahp-network", india, 400, 200, true, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-iol-local", Locale.US, 400, 200, false, Collections.emptySet()));
        // Only the Indian English voice that works offline is offered at index 1, and index 2 is
        // the "robot" option, not the network or US voice.
        JSONArray options = json("GET", "/api/tts-voice", "").getJSONArray("options");
        assertEquals("en-in-x-ahp-local", options.getJSONObject(1).getString("key"));
        assertEquals("robot", options.getJSONObject(2).getString("key"));
        assertTrue(json("POST", "/api/tts-voice", "{\"key\":\"en-in-x-ahp-local\"}").getBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en-in-x-ahp-local", engine.getCurrentVoice().getName());
        // A voice outside the offered list is refused.
        assertFalse(json("POST", "/api/tts-voice", "{\"key\":\"en-us-x-iol-local\"}").getBoolean("ok"));

        // ElevenLabsStub answers 401 to any key starting with "bad", which the app reports as a
        // refused key.
        assertTrue(json("POST", "/api/tts-voice/eleven", "{\"key\":\"bad-key-123456\"}").getString("said").contains("refused that key"));
        assertTrue(json("POST", "/api/tts-voice/eleven", "{\"key\":\"el-key-123456\"}").getBoolean("ok"));
        JSONArray said = api("GET", "/api/say?text=Hello%20there", "", false);
        // The answer is labelled MPEG even though ElevenLabsStub sends WAV, and the RIFF check
        // shows the bytes are passed on unchanged.
        assertEquals("b64:audio/mpeg", said.getString(2));
        assertEquals("RIFF", new String(Base64.decode(said.getString(3), Base64.DEFAULT), 0, 4, "US-ASCII"));
        eleven.close();
    }

    @Test
    public void transcribeUsesGroqWhenItsKeyIsSetElseGemini() throws Exception {
        GroqStub groq = new GroqStub().start();
        launch("groq_url", groq.url(), "gemini_key", "k1");
        // Twelve words of 80 ms each at 16 kHz make 15360 samples, or 0.96 s, which heardIn prints
        // to one decimal as 1.0.
        String clip = Base64.encodeToString(GeminiStub.tones("one two three four five six seven eight nine ten eleven twelve", 16000), 0);
        hud.prefs.putString("groq_key", "gsk-key");
        assertEquals("I heard 1.0 seconds of speech.", json("POST", "/api/transcribe", clip, true).getString("text"));
        assertEquals(1, groq.server.getRequestCount());
        // A second of zeros has an RMS level under 200, so it is heard as silence and marked
        // unclear; this is the Groq stub's second request.
        assertTrue(json("POST", "/api/transcribe", Base64.encodeToString(new byte[32000], 0), true).getBoolean("unclear"));
        hud.prefs.putString("groq_key", "");
        assertEquals("I heard 1.0 seconds of speech.", json("POST", "/api/transcribe", clip, true).getString("text"));
        // The count stays at 2, which shows the call made with an empty Groq key went to Gemini
        // instead.
        assertEquals(2, groq.server.getRequestCount());
        groq.close();
    }

    @Test
    public void liveAnswersAloudRunsToolCallsConfirmsAndStops() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Counts the PCM bytes the app writes to any AudioTrack, which shows the reply was played.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
        launch("gemini_key", "live-key", "live_say", "how is the weather");
        // The launch text comes before Live is set up: it waits for the setup (ReadyListener).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        page.liveSend("{\"type\":\"start\",\"intro\":false}");
        await("hud.onUser(\"how is the weather\")");
        await("hud.onReply(\"You said: how is the weather\")");
        // Starting Live also starts LiveService.
        assertEquals(LiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        until(() -> played.get() > 0);
        // He speaks for 1.2 s once the reply has played (the mic is shut while it plays): the level shows, then what
        // was heard and the reply to it.
        Thread.sleep(1500);
        mic.loud.set(38400);
        // The level reaches 1.0 on the loud mic, and the stub's transcript gives the stretch's
        // length to one decimal.
        await("hud.onLevel(1.0)");
        await("hud.onUser(\"I heard 1.2 seconds of speech.\")");
        await("hud.onReply(\"You said: I heard 1.2 seconds of speech.\")");

        // The text names a declared tool: the server asks for it, it runs, its result goes back and the reply quotes it.
        page.liveSend("{\"type\":\"text\",\"text\":\"get_time {}\"}");
        await("\"type\":\"tool\",\"name\":\"get_time\"");
        await("hud.onReply(\"get_time: ");

        // Stores an action that waits for a yes; "haan" is taken as that yes, so the action runs
        // and its result is reported.
        hud.tools.rememberPendingAction("send 'on my way' to Asha", () -> "Sent to Asha.");
        page.liveSend("{\"type\":\"text\",\"text\":\"haan\"}");
        await("He said yes and it was run. Result: Sent to Asha.");

        // While music plays, nine or more words heard before a gated tool call are taken for lyrics,
        // unless they hold a command word.
        shadowOf(hud.getSystemService(AudioManager.class)).setIsMusicActive(true);
        // A hand-built tool call is passed to handleMessage directly, so the words heard just
        // before it decide the result.
        JSONObject call = new JSONObject("{toolCall:{functionCalls:[{id:'m1',name:'device_info',args:{}}]}}");
        // Nine words with no command word: the call is answered IGNORED.
        hud.live.onUserSpeech("the weather outside looks really nice and sunny today");
        GeminiLiveSession.handleMessage(hud.live, call);
        await("hud.onReply(\"device_info: IGNORED");
        // These words hold a command word, so the same call gets BLOCKED instead.
        hud.live.onUserSpeech("please tell me how much charge the phone has left");
        GeminiLiveSession.handleMessage(hud.live, call);
        await("hud.onReply(\"device_info: BLOCKED");

        page.liveSend("{\"type\":\"hush\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Hush keeps the session but mutes its audio.
        assertTrue(hud.live.suppressAudio);
        // /api/stop goes back to listening on the same connection.
        int connections = gemini.server.getRequestCount();
        js.clear();
        assertEquals("Stopped, sir.", json("POST", "/api/stop", "").getString("reply"));
        await("\"state\":\"listening\"");
        assertFalse(js.stream().anyMatch(s -> s.contains("connecting")));
        // The stub's request count is unchanged, so no new connection was opened.
        assertEquals(connections, gemini.server.getRequestCount());
        page.liveSend("{\"type\":\"stop\"}");
        await("\"state\":\"off\"");
        // Stopping Live sends the "off" state and stops LiveService.
        assertEquals(LiveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void liveServiceKeepsItInTheForegroundWithALevelBubbleWhoseLongPressTurnsLiveOff() throws Exception {
        launch("gemini_key", "live-key");
        hud.prefs.putBoolean("bubble", true);
        // The mic is as loud as it can be, so the bubble's scale grows with the level.
        mic.loud.set(Integer.MAX_VALUE);
        ShadowSettings.setCanDrawOverlays(true);
        page.liveSend("{\"type\":\"start\",\"intro\":false}");
        await("\"state\":\"listening\"");
        // Builds the service from the intent the app started it with.
        LiveService service = Robolectric.buildService(LiveService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        // Takes the activity out of the foreground before the bubble is read.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        View bubble = service.getBubble();
        until(() -> bubble.getScaleX() > 1.29f);
        // A down event with no up, followed by 800 ms, counts as a long press.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertFalse(hud.live.active);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.getBubble());
    }

    @Test
    public void liveSocketFailuresMoveOnRetryOrEndWithTheirNote() throws Exception {
        launch("gemini_key", "quota-key");
        page.liveSend("{\"type\":\"start\",\"intro\":false}");
        // GeminiStub closes the setup with 1011 for a quota key on every model, so the app tries
        // the next model, as the log line shows, and then ends with its note.
        await("out of free quota on every model");
        assertTrue(BridgeService.logLines.contains("live: quota on a model, trying gemini-2.5-flash-native-audio-latest"));
        hud.prefs.saveGeminiKey("bad-key");
        page.liveSend("{\"type\":\"start\",\"intro\":false}");
        // A "bad" key makes the stub close the setup with 1007.
        await("Gemini rejected the Live voice setup");

        GeminiLiveSession live = hud.live;
        // Each failure call below is made with the session marked active, so onSocketFailure acts
        // on it.
        live.active = true;
        GeminiLiveSession.onSocketFailure(live, "Expected HTTP 101 response but was '403 Forbidden' 403 Forbidden");
        await("The Gemini key was refused for Live voice");
        live.active = true;
        live.modelIndex = 0;
        // A model that is not found moves the session to the next model, from index 0 to 1.
        GeminiLiveSession.onSocketFailure(live, "closed 1008 models/gemini-3.8-live is not found");
        assertEquals(1, live.modelIndex);
        // Six timeouts in a row end Live with the note that it could not stay connected.
        for (int i = 0; i < 6; i++) GeminiLiveSession.onSocketFailure(live, "timeout");
        assertFalse(live.active);
        await("Could not keep Live voice connected");
    }
}
