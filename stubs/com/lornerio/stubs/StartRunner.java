package com.lornerio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.widget.Toast;

import com.lornerio.bridge.BridgeService;
import com.lornerio.bridge.HudActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (./start script.txt): starts the stand-ins (Gemini, Groq, ElevenLabs, a WiZ bulb, webhook relays,
 * YouTube search, the licence server, the PC host; the PC link is switched on and pointed at the PC host),
 * launches HudActivity under Robolectric with launch extras pointing at them, then does the page's part: each script line is one call on the page's Android object
 * ("send volume up", "save {\"name\":\"Asha\"}", "apiAsync 1 POST /api/home/add {...}", "liveSend {...}",
 * "state"); after each, it lets the app run and prints what the app sent to the page, spoke, showed and started.
 * Lines before the first call may be "extra KEY=VALUE" (a launch extra); "wait MS" lets MS of app time pass;
 * "grant PERMISSION..." stands for the user allowing Android permissions (before the launch when it comes first);
 * "hear TEXT" for the user speaking: to the listening speech recogniser TEXT comes as a partial, then the final
 * result ("hear" alone: nothing understood); while Live runs, the mic hears a loud stretch of 0.3 s a word;
 * "back" presses Back; # starts a comment.
 * Arguments: all but the last are words (a {...} JSON object or "quoted text" counts as one); the last takes the
 * rest of the line, unless it is a boolean or number (apiAsync's binary: "true"; a body "@file" is sent as the
 * file's bytes in base64). Not a test of the suite: surefire runs only *Test classes, ./start runs this one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLog.class)
public class StartRunner {
    private HudActivity activity;
    private HudActivity.Api page;
    private int pageSeen;
    private int spokenSeen;
    private int toastsSeen;
    private int changesSeen;
    private int changes;
    private ServiceController<BridgeService> bridge;
    private final PhoneMic mic = new PhoneMic();

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(new File(System.getProperty("script")).toPath(), StandardCharsets.UTF_8);
        GeminiStub gemini = new GeminiStub().start();
        GroqStub groq = new GroqStub().start();
        ElevenLabsStub eleven = new ElevenLabsStub().start();
        WizBulbStub bulb = new WizBulbStub();
        RelayStub relay = new RelayStub();
        YoutubeStub youtube = new YoutubeStub();
        LicenceServerStub licence = new LicenceServerStub();
        PcHostStub pc = new PcHostStub("record_stop", new JSONObject());
        String pcHost = "127.0.0.1:" + pc.start().server.getPort();
        System.out.println("stand-ins: Gemini " + gemini.url() + ", Groq " + groq.url() + ", ElevenLabs " + eleven.url()
                + ", WiZ bulb 127.0.0.1:" + WizBulbStub.PORT + ", relays " + relay.url("NAME", "on") + " (or off)"
                + ", YouTube " + youtube.url() + ", licence server " + licence.url() + ", PC host " + pcHost);
        Application app = RuntimeEnvironment.getApplication();
        // The PC link is switched on and pointed at the PC host stand-in, as on the PC link screen.
        app.getSharedPreferences("lornerio", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).putString("host", pcHost).commit();
        Intent launch = new Intent(app, HudActivity.class)
                .putExtra("gemini_url", gemini.url()).putExtra("groq_url", groq.url())
                .putExtra("eleven_url", eleven.url()).putExtra("wiz_broadcast", "127.0.0.1")
                .putExtra("youtube_url", youtube.url()).putExtra("licence_url", licence.url())
                .putExtra("gemini_key", "stand-in-key");
        // The platform's decoder: any sound the app plays is taken as 1.5 s long (the theme's length).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // The phone's mic (Live voice) hears a quiet room; after "hear", its loud stretch first.
        ShadowAudioRecord.setSource(mic);
        // The phone has a speech recognition service.
        ComponentName recognizer = new ComponentName("com.google.android.googlequicksearchbox", "Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        try {
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (activity == null && line.startsWith("extra ")) {
                    String[] kv = line.substring(6).trim().split("=", 2);
                    String value = kv.length > 1 ? kv[1].trim() : "";
                    if (kv[0].equals("setup_done") || kv[0].equals("live_start")) {
                        launch.putExtra(kv[0], Boolean.parseBoolean(value));
                    } else {
                        launch.putExtra(kv[0], value);
                    }
                    continue;
                }
                if (activity == null && line.startsWith("grant ")) {
                    System.out.println("> " + line);
                    call(line);
                    continue;
                }
                if (activity == null) {
                    System.out.println("> launch HudActivity " + launch.getExtras());
                    activity = Robolectric.buildActivity(HudActivity.class, launch).setup().get();
                    page = (HudActivity.Api) shadowOf(activity.webView).getJavascriptInterface("Android");
                    System.out.println("  page loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
                    // The phone's text-to-speech engine has bound (a real engine reports it on its own).
                    ShadowTextToSpeech engine = shadowOf(activity.voice.tts);
                    engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
                    settle(2000);
                }
                System.out.println("> " + line);
                try {
                    call(line);
                } catch (Throwable e) {
                    Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                    System.out.println("  failed: " + cause);
                }
                settle(line.startsWith("wait ") ? Long.parseLong(line.substring(5).trim()) : 1000);
            }
        } finally {
            gemini.close();
            groq.close();
            eleven.close();
            if (bridge != null) bridge.destroy();
            bulb.close();
            relay.close();
            youtube.close();
            licence.close();
            pc.close();
        }
    }

    private void call(String line) throws Exception {
        String name = line.split("\\s+", 2)[0];
        String rest = line.length() > name.length() ? line.substring(name.length()).trim() : "";
        if (name.equals("wait")) {
            return;
        }
        if (name.equals("back")) {
            activity.onBackPressed();
            return;
        }
        if (name.equals("grant")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(qualify(rest.split("\\s+")));
            return;
        }
        if (name.equals("hear")) {
            hear(rest);
            return;
        }
        Method method = null;
        for (Method m : HudActivity.Api.class.getMethods()) {
            if (m.getName().equals(name)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("the page's Android object has no " + name);
        }
        Class<?>[] types = method.getParameterTypes();
        List<String> words = words(rest, types.length, types.length > 0 && types[types.length - 1] == String.class);
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String w = i < words.size() ? words.get(i) : "";
            args[i] = types[i] == int.class ? (Integer) (w.isEmpty() ? 0 : Integer.parseInt(w))
                    : types[i] == boolean.class ? (Boolean) Boolean.parseBoolean(w) : w;
        }
        if (name.equals("apiAsync") && ((String) args[3]).startsWith("@")) {
            args[3] = Base64.encodeToString(Files.readAllBytes(new File(((String) args[3]).substring(1)).toPath()), Base64.NO_WRAP);
        }
        Object result = method.invoke(page, args);
        if (method.getReturnType() != void.class) {
            System.out.println("  returned: " + result);
        }
    }

    /** The user speaks text: into Live's mic while Live runs, else to the speech recogniser, which must be listening. */
    private void hear(String text) throws InterruptedException {
        if (activity.live.active) {
            // He speaks once the reply has played (the app shuts its mic while it plays), then pauses.
            while (System.currentTimeMillis() < activity.live.wakeDeadline) {
                Thread.sleep(50);
            }
            mic.loud.set(text.isEmpty() ? 0 : text.split("\\s+").length * 9600);
            while (mic.loud.get() > 0) {
                Thread.sleep(20);
            }
            Thread.sleep(600);
            return;
        }
        if (activity.voice.recognizer == null || !activity.voice.listening) {
            throw new IllegalStateException("the speech recogniser is not listening (call mic first)");
        }
        ShadowSpeechRecognizer recognizer = shadowOf(activity.voice.recognizer);
        if (text.isEmpty()) {
            recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            return;
        }
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        recognizer.triggerOnPartialResults(heard);
        recognizer.triggerOnResults(heard);
    }

    /** Splits into n words; a {...} object or a "quoted" text is one word; with restLast the last takes the rest. */
    static List<String> words(String s, int n, boolean restLast) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length() && out.size() < n) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i >= s.length()) {
                break;
            }
            if (restLast && out.size() == n - 1) {
                out.add(s.substring(i).trim());
                break;
            }
            int end = i;
            char c = s.charAt(i);
            if (c == '{' || c == '"') {
                int depth = 0;
                boolean quoted = false;
                for (; end < s.length(); end++) {
                    char d = s.charAt(end);
                    if (quoted) {
                        if (d == '\\') {
                            end++;
                        } else if (d == '"') {
                            quoted = false;
                            if (c == '"') {
                                break;
                            }
                        }
                    } else if (d == '"') {
                        quoted = true;
                    } else if (d == '{') {
                        depth++;
                    } else if (d == '}' && --depth == 0) {
                        break;
                    }
                }
                String w = s.substring(i, Math.min(end + 1, s.length()));
                out.add(c == '"' ? w.substring(1, Math.max(1, w.length() - 1)) : w);
                i = end + 1;
            } else {
                while (end < s.length() && !Character.isWhitespace(s.charAt(end))) {
                    end++;
                }
                out.add(s.substring(i, end));
                i = end;
            }
        }
        return out;
    }

    private static String[] qualify(String[] names) {
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].contains(".") ? names[i] : "android.permission." + names[i];
        }
        return names;
    }

    /**
     * Lets the app run: the main looper, the worker and fanout executors and the stand-ins' replies, with up to
     * `ms` of app time passing, until nothing has happened for 300 ms; then prints what came out.
     */
    private void settle(long ms) throws Exception {
        long passed = 0;
        long quietSince = System.currentTimeMillis();
        long deadline = System.currentTimeMillis() + 60000;
        int before = -1;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (passed < ms) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                passed += 100;
            }
            boolean busy = busy(activity.getWorker()) || busy(activity.getFanout()) || passed < ms;
            int now = changes();
            if (busy || now != before) {
                quietSince = System.currentTimeMillis();
                before = now;
            } else if (System.currentTimeMillis() - quietSince > 300) {
                break;
            }
            Thread.sleep(busy ? 20 : 50);
        }
        report();
    }

    /** Whether an executor still has work: a no-op handed to it has not run within 20 ms. */
    private static boolean busy(ExecutorService executor) {
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        }
        try {
            executor.submit(() -> { }).get(20, TimeUnit.MILLISECONDS);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** How many scripts the page was sent that differ from the one before (Live's mic level repeats itself). */
    private int changes() {
        synchronized (PageLog.scripts) {
            for (; changesSeen < PageLog.scripts.size(); changesSeen++) {
                if (changesSeen == 0 || !PageLog.scripts.get(changesSeen).equals(PageLog.scripts.get(changesSeen - 1))) {
                    changes++;
                }
            }
            return changes;
        }
    }

    private void report() {
        synchronized (PageLog.scripts) {
            for (; pageSeen < PageLog.scripts.size(); pageSeen++) {
                String script = PageLog.scripts.get(pageSeen);
                if (pageSeen == 0 || !script.equals(PageLog.scripts.get(pageSeen - 1))) {
                    System.out.println("  page: " + script);
                }
            }
        }
        TextToSpeech tts = activity.voice.tts;
        if (tts != null) {
            List<String> spoken = shadowOf(tts).getSpokenTextList();
            for (; spokenSeen < spoken.size(); spokenSeen++) {
                System.out.println("  spoke: " + spoken.get(spokenSeen));
            }
        }
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        Intent started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("  started activity: " + started.toUri(0));
        }
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            System.out.println("  started service: " + started.toUri(0));
            // Android would run the start the app asked for; under Robolectric the runner does.
            if (started.getComponent() != null && started.getComponent().getClassName().equals(BridgeService.class.getName())) {
                if (bridge == null) bridge = Robolectric.buildService(BridgeService.class, started).create();
                bridge.withIntent(started).startCommand(0, 1);
            }
        }
    }
}
