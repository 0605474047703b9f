/*
 * Drives HudActivity under Robolectric through the JavaScript interface the page reaches as
 * "Android", and checks what the activity loads, sends to the page, speaks, plays and starts. Each
 * test launches the activity with string extras that point it at a fresh GeminiStub. It then calls
 * Api methods and pumps the main looper. Where work goes to the activity's worker, it waits with
 * settle before asserting. Page scripts are read from the static PageLog.scripts list that the
 * PageLog shadow collects into, and setup empties that list before each test.
 */
package com.lornerio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebResourceRequest;

import com.lornerio.stubs.GeminiStub;
import com.lornerio.stubs.PageLog;

import java.time.Duration;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLog.class)
public class HudActivityTest {
    /**
     * Fake Gemini endpoint, started before each test and closed after it; every launch passes its
     * url as the gemini_url extra.
     */
    GeminiStub gemini;

    @Before
    public void standIn() throws Exception {
        gemini = new GeminiStub().start();
        // PageLog.scripts is static, so it is cleared before each test; otherwise scripts from an
        // earlier test could satisfy a later test's contains checks.
        PageLog.scripts.clear();
    }

    @After
    public void stop() {
        gemini.close();
    }

    /**
     * Extras come as name, value pairs, and the loop needs i + 1 in range, so an odd trailing name
     * is dropped: launch("name", "Asha", "x") puts only name=Asha. gemini_url is put first, so a
     * pair with that name would replace it.
     */
    HudActivity launch(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HudActivity.class).putExtra("gemini_url", gemini.url());
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() runs the activity through create, start and resume, so the WebView and its
        // interface exist when this returns.
        return Robolectric.buildActivity(HudActivity.class, intent).setup().get();
    }

    /**
     * Returns the object the activity registered on its WebView under the name Android, the same
     * one page scripts call.
     */
    static HudActivity.Api page(HudActivity activity) {
        return (HudActivity.Api) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    /**
     * Idles the main looper, waits up to 30 seconds for an empty task on the activity's worker,
     * then idles again so anything the worker posted back runs before the test asserts; a timeout
     * makes get throw and fails the test.
     */
    static void settle(HudActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWorker().submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnTheHudPageAndItsStateCarriesTheLaunchName() throws Exception {
        HudActivity activity = launch("name", "Asha");
        // Without the pc_hud extra the activity loads the bundled hud.html through a file url.
        assertEquals("file:///android_asset/hud.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("Asha", new JSONObject(page(activity).state()).getString("name"));
    }

    @Test
    public void terminalPageIsServedFromTheAssets() throws Exception {
        // pc_hud=1 switches to the terminal page, which is loaded from an https asset host instead
        // of a file url.
        HudActivity activity = launch("pc_hud", "1");
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        assertEquals("https://appassets.lornerio/index.html", url);
        // A dynamic proxy stands in for WebResourceRequest: every method called on it, getUrl
        // included, returns the loaded Uri, which is all the client's shouldInterceptRequest is
        // given here.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        String html = new String(shadowOf(activity.webView).getWebViewClient()
                .shouldInterceptRequest(activity.webView, request).getData().readAllBytes());
        // The served html must contain both the window.__rbt name and an element with id setup.
        assertTrue(html.contains("window.__rbt") && html.contains("id=\"setup\""));
        // Back asks the page whether its setup screen shows; it does, so Back closes it.
        activity.onBackPressed();
        // evaluateJavascript hands results back JSON-encoded, so the page's answer "1" arrives
        // still wrapped in quotes.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("document.getElementById('setup').style.display='none'", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // With the setup screen showing, Back only hides it and the task stays in front;
        // shortcutsOpenTheirScreens covers Back on the hud page.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void aTypedCommandIsAnsweredAndSpokenAndASecondWhileBusyIsQueued() throws Exception {
        HudActivity activity = launch("gemini_key", "k1");
        // The TTS init listener is called with SUCCESS by hand before anything is spoken.
        shadowOf(activity.voice.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The two sends run back to back before any looper or worker work, so the second arrives
        // while the first is still in progress: it is held as the queued utterance and the page
        // gets the one-moment hint.
        page(activity).send("hello there");
        page(activity).send("and again");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PageLog.scripts.contains("hud.onUser(\"hello there\")"));
        assertTrue(PageLog.scripts.contains("hud.onHint('One moment, finishing the last one...')"));
        assertEquals("and again", activity.getQueuedUtterance());
        settle(activity);
        // The stub answers "You said: " plus the text; after settle that reply has reached both
        // the page and the TTS engine.
        assertTrue(PageLog.scripts.contains("hud.onReply(\"You said: hello there\")"));
        assertTrue(shadowOf(activity.voice.tts).getSpokenTextList().contains("You said: hello there"));
    }

    @Test
    public void settingsSaveShowInStateAndTheKeyIsTestedAgainstGemini() throws Exception {
        HudActivity activity = launch();
        HudActivity.Api page = page(activity);
        // Settings go in as one JSON string.
        page.save("{\"geminiKey\":\"good-key\",\"name\":\"Ravi\",\"replyLang\":\"hi\",\"handsFree\":true}");
        JSONObject state = new JSONObject(page.state());
        assertEquals("Ravi", state.getString("name"));
        assertEquals("hi", state.getString("replyLang"));
        assertTrue(state.getBoolean("handsFree"));
        // keyTail shows only the end of the key, here the last four characters: good-key gives
        // -key.
        assertEquals("-key", state.getString("keyTail"));
        page.testKey();
        settle(activity);
        assertTrue(PageLog.scripts.contains("hud.onKeyTest(\"Key works. Gemini answered.\")"));
        // Saving only geminiKey replaces the key; the stub refuses bad-key, so the second test
        // must report an invalid key.
        page.save("{\"geminiKey\":\"bad-key\"}");
        page.testKey();
        settle(activity);
        assertTrue(PageLog.scripts.contains("hud.onKeyTest(\"The Gemini key is not valid. Open settings and check the key.\")"));
        // Stopping a spoken reply in hands-free mode opens the mic again (asking for it first).
        shadowOf(activity.voice.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        activity.voice.speak("a long answer");
        page.stopSpeaking();
        // idleFor moves the looper clock forward 400 ms so delayed work, such as opening the mic
        // again, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(shadowOf(activity.voice.tts).isStopped());
        assertTrue(PageLog.scripts.contains("hud.onState('ready')"));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void themePlaysAndFadesOut() throws Exception {
        // Every MediaPlayer source reports a 1500 ms duration with no preparation delay, so the
        // theme can prepare and start under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        HudActivity activity = launch();
        HudActivity.Api page = page(activity);
        page.themePlay(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.themePlaying() && page.themeLooping());
        assertTrue(activity.getPlayer().isPlaying());
        // The fade is 600 ms long; idling 700 ms passes its end, after which the theme must no
        // longer report playing.
        page.themeStop(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(page.themePlaying());
    }

    @Test
    public void shortcutsOpenTheirScreens() throws Exception {
        HudActivity activity = launch();
        HudActivity.Api page = page(activity);
        page.openAccessibility();
        page.openPcLink();
        page.openUrl("https://example.org/help");
        page.toastMsg("Saved");
        shadowOf(Looper.getMainLooper()).idle();
        // The last one started comes first.
        assertEquals("https://example.org/help", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        page.requestPerms();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // On the hud page Back moves the whole task to the back, unlike the terminal page with its
        // setup screen open.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void pageApiCallsAreAnsweredThroughRbtResolve() throws Exception {
        HudActivity activity = launch();
        // Request id 7 comes back as the first argument of __rbt.resolve. Shutting the fanout pool
        // down and awaiting termination lets its queued work finish, and the idle that follows
        // runs the script it posted.
        page(activity).apiAsync(7, "GET", "/api/nowhere", "", false);
        activity.getFanout().shutdown();
        activity.getFanout().awaitTermination(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The answer is the last script sent: status 404, type json and a body naming the unknown
        // API.
        String answer = PageLog.scripts.get(PageLog.scripts.size() - 1);
        assertTrue(answer, answer.startsWith("__rbt.resolve(7, 404, \"json\", ") && answer.contains("Unknown API"));
    }
}
