package com.lornerio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lornerio.stubs.GeminiStub;
import com.lornerio.stubs.PageLog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;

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

/** L1 Live voice against the Gemini Live stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLog.class)
public class LiveTest {
    final Application app = RuntimeEnvironment.getApplication();
    GeminiStub gemini;
    ActivityController<HudActivity> screen;
    HudActivity hud;
    HudActivity.Api page;

    @Before
    public void open() throws Exception {
        gemini = new GeminiStub().start();
        PageLog.scripts.clear();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The mic hears someone speaking: loud 40 ms frames, in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] frame, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = offset + 1; i < offset + size; i += 2) frame[i] = 0x40;
                return size;
            }
        });
    }

    @After
    public void close() {
        // Not gemini.close(): the stand-in leaves a client's close frame unanswered, so its shutdown would wait.
        hud.live.disconnect();
    }

    void launch(String key, String liveSay) {
        Intent intent = new Intent(app, HudActivity.class).putExtra("gemini_key", key).putExtra("gemini_url", gemini.url());
        if (liveSay != null) intent.putExtra("live_say", liveSay);
        screen = Robolectric.buildActivity(HudActivity.class, intent).setup();
        hud = screen.get();
        page = (HudActivity.Api) shadowOf(hud.webView).getJavascriptInterface("Android");
    }

    /** Runs the main looper (and its clock) until done holds. */
    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Until the page was sent a script holding text (quotes unescaped). */
    static void await(String text) throws Exception {
        until(() -> {
            synchronized (PageLog.scripts) {
                return PageLog.scripts.stream().anyMatch(s -> s.replace("\\", "").contains(text));
            }
        });
    }

    @Test
    public void saidTextIsAnsweredAloudToolCallsGoBackConfirmationRunsAndStopEndsIt() throws Exception {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
        launch("live-key", "how is the weather");
        // The launch text comes before Live is set up: it waits for the setup (ReadyListener).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        page.liveSend("{\"type\":\"start\"}");
        await("hud.onUser(\"how is the weather\")");
        await("hud.onReply(\"You said: how is the weather\")");
        assertEquals(LiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        until(() -> played.get() > 0);
        await("hud.onLevel(1.0)");

        // The server asks for a tool: it runs and its result goes back, and the reply quotes it.
        GeminiLiveSession.handleMessage(hud.live, new JSONObject(
                "{\"toolCall\":{\"functionCalls\":[{\"id\":\"call-7\",\"name\":\"get_time\",\"args\":{}}]}}"));
        await("\"type\":\"tool\",\"name\":\"get_time\"");
        await("hud.onReply(\"get_time: ");

        hud.tools.rememberPendingAction("send 'on my way' to Asha", () -> "Sent to Asha.");
        page.liveSend("{\"type\":\"text\",\"text\":\"haan\"}");
        await("He said yes and it was run. Result: Sent to Asha.");
        assertNull(hud.tools.pendingAction);

        page.liveSend("{\"type\":\"hush\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hud.live.suppressAudio);
        // /api/stop drops what is pending and listens again on a new connection.
        WebSocket first = hud.live.socket;
        assertTrue(hud.pcApi.routeRequest("POST", "/api/stop", "", false).getValue().contains("Stopped, sir."));
        until(() -> hud.live.socket != first);
        page.liveSend("{\"type\":\"stop\"}");
        await("\"state\":\"off\"");
        assertFalse(hud.live.active);
        assertEquals(LiveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void liveServiceKeepsItInTheForegroundWithALevelBubbleWhoseLongPressTurnsLiveOff() throws Exception {
        launch("live-key", null);
        hud.prefs.putBoolean("bubble", true);
        ShadowSettings.setCanDrawOverlays(true);
        page.liveSend("{\"type\":\"start\",\"intro\":false}");
        await("\"state\":\"listening\"");
        LiveService service = Robolectric.buildService(LiveService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        View bubble = service.getBubble();
        until(() -> bubble.getScaleX() > 1.29f);
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertFalse(hud.live.active);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.getBubble());
    }

    @Test
    public void socketFailuresMoveOnRetryOrEndWithTheirNote() throws Exception {
        launch("quota-key", null);
        page.liveSend("{\"type\":\"start\",\"intro\":false}");
        await("out of free quota on every model");
        assertTrue(BridgeService.logLines.contains("live: quota on a model, trying gemini-2.5-flash-native-audio-latest"));
        assertFalse(hud.live.active);

        hud.prefs.saveGeminiKey("bad-key");
        page.liveSend("{\"type\":\"start\",\"intro\":false}");
        await("Gemini rejected the Live voice setup");

        GeminiLiveSession live = hud.live;
        live.active = true;
        GeminiLiveSession.onSocketFailure(live, "Expected HTTP 101 response but was '403 Forbidden' 403 Forbidden");
        await("The Gemini key was refused for Live voice");
        live.active = true;
        live.modelIndex = 0;
        live.retryCount = 0;
        GeminiLiveSession.onSocketFailure(live, "closed 1008 models/gemini-3.8-live is not found");
        assertEquals(1, live.modelIndex);
        for (int i = 0; i < 6; i++) {
            GeminiLiveSession.onSocketFailure(live, "timeout");
        }
        assertFalse(live.active);
        await("Could not keep Live voice connected");
    }
}
