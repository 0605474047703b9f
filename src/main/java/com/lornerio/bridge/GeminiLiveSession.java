/*
 * Runs a two-way voice conversation with Gemini Live over a WebSocket. connect opens the socket,
 * setupMessage builds the first message sent on it, and handleMessage reacts to each server
 * message. Once the server confirms setup, the microphone starts on its own thread. Reply audio is
 * decoded and played in arrival order on a single audio executor, and tool calls run on a single
 * tool executor. Text heard from each side collects in its own transcript buffer, is flushed to
 * the HUD when the turn moves on, and settles pending yes/no confirmations. onSocketFailure sorts
 * failures and either rotates through MODELS, retries with growing delays, or ends the session.
 */
package com.lornerio.bridge;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import common.LiveListener;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import settings.Prefs;
import util.AppHelpers;

public final class GeminiLiveSession {
    /**
     * Models are tried in this order. modelIndex picks the current one and wraps around modulo the
     * list size when a model fails.
     */
    public static final List MODELS = CollectionsKt.listOf(new String[]{"gemini-3.8-live",
            "gemini-2.5-flash-native-audio-latest", "gemini-3.1-flash-live-preview"});
    public AudioTrack playbackTrack;
    /**
     * Total samples written to the current playbackTrack. It is reset whenever a new track is
     * built, so it stays comparable with that track's playback head position.
     */
    public long playbackSamples;
    public volatile boolean heardPending;
    public volatile long lastEventTime;
    public ReadyListener readyListener;
    /**
     * Wall-clock time in milliseconds. scheduleWakeup and releaseAudioFocus only ever pull it
     * earlier, while playPcm sets it from the audio still queued for playback.
     */
    public volatile long wakeDeadline;
    public volatile WebSocket socket;
    public volatile boolean active;
    public volatile boolean setupComplete;
    public volatile boolean ttsActive;
    /**
     * While true, incoming reply audio is dropped and playPcm stops writing. Each turnComplete
     * message clears it.
     */
    public volatile boolean suppressAudio;
    public int modelIndex;
    // Set to 0 by each Live start.
    public int turnCount;
    /**
     * Consecutive reconnect attempts for ordinary failures. A successful setup, or a failure after
     * setup had completed, starts the count again from zero.
     */
    public int retryCount;
    /**
     * Quota failures since the last successful setup. Reaching the number of MODELS ends the
     * session.
     */
    public int quotaFailures;
    public boolean greetOnStart;
    // Called when the socket has closed and the session has ended.
    public Function0<Unit> onClosed;
    public volatile AudioRecord micRecord;
    public Thread micThread;
    public final HudActivity activity;
    public final Prefs prefs;
    public final AssistantTools tools;
    public final Function1<String, String> ai;
    public final LiveListener ui;
    public final OkHttpClient httpClient;
    public final Handler mainHandler;
    public final ExecutorService toolExecutor;
    public final ExecutorService audioExecutor;
    public final AudioAttributes audioAttributes;
    public final Lazy audioManager;
    public final Lazy focusRequest;
    public final ByteArrayOutputStream pcmBuffer;
    public final int captureChunkBytes;
    public final StringBuilder userTranscript;
    public final StringBuilder modelTranscript;
    public volatile String lastHeard;
    public String pendingText;
    public String pendingContext;
    /**
     * Cleared every time user speech is processed in onUserSpeech.
     */
    public final HashMap<String, Pair<Long, String>> pendingCalls;
    public final Regex nonLatinPattern;
    public final Set stopWords;
    public final Regex commandPattern;
    public final Regex indicPattern;
    // Matches a whole heard text that holds the assistant's name as a word, in any case.
    public final Regex nameMatcher;

    /**
     * Only builds objects here; nothing connects until active is set and connect is called.
     */
    public GeminiLiveSession(HudActivity activity, Prefs prefs, AssistantTools tools, Function1<String, String> planGate,
            LiveListener listener) {
        this.activity = activity;
        this.prefs = prefs;
        this.tools = tools;
        this.ai = planGate;
        this.ui = listener;
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        clientBuilder.connectTimeout(12L, unit);
        // A read timeout of zero disables it, so a long-lived socket with quiet periods is not
        // dropped.
        clientBuilder.readTimeout(0L, TimeUnit.MILLISECONDS);
        // Pings every 20 seconds keep the socket alive and let a dead link surface as a failure.
        clientBuilder.pingInterval(20L, unit);
        httpClient = clientBuilder.build();
        mainHandler = new Handler(Looper.getMainLooper());
        // Each executor has a single thread, so tool calls run one at a time and audio chunks play
        // in the order they were queued.
        toolExecutor = Executors.newSingleThreadExecutor();
        audioExecutor = Executors.newSingleThreadExecutor(new SpeakerThreadFactory());
        // Usage 16 is the platform's assistant usage and content type 1 is speech.
        audioAttributes = new AudioAttributes.Builder().setUsage(16).setContentType(1).build();
        // The audio manager and the focus request are created on first use, through LazyFactory
        // with codes 0 and 1.
        LazyFactory audioManagerFactory = new LazyFactory(0, this);
        audioManager = LazyKt.lazy(audioManagerFactory);
        LazyFactory focusRequestFactory = new LazyFactory(1, this);
        focusRequest = LazyKt.lazy(focusRequestFactory);
        pcmBuffer = new ByteArrayOutputStream();
        captureChunkBytes = 8640;
        userTranscript = new StringBuilder();
        modelTranscript = new StringBuilder();
        lastHeard = "";
        pendingText = "";
        pendingContext = "";
        pendingCalls = new HashMap<>();
        // Hangul syllables, Japanese kana, CJK ideographs, Arabic, Cyrillic and Thai.
        nonLatinPattern = new Regex("[\\uAC00-\\uD7AF\\u3040-\\u30FF\\u4E00-\\u9FFF\\u0600-\\u06FF\\u0400-\\u04FF\\u0E00-\\u0E7F]");
        // Common short words in Spanish, French, German and Portuguese, all lowercase, as
        // isWorthSending compares them.
        stopWords = SetsKt.setOf(new String[]{"la", "el", "los", "las", "una", "uno", "de", "del", "que", "por", "para", "con",
                "mi", "tu", "te", "lo", "y", "es", "esta", "como", "pero", "muy", "foto", "amor", "corazon", "vida",
                "quiero", "noche", "je", "le", "les", "et", "est", "pas", "moi", "toi", "ich", "und", "der", "die",
                "das", "nicht", "eu", "meu", "minha"});
        // Whole words only, in any case. Any single match makes isWorthSending reject the text.
        commandPattern = new Regex("\\b(kholo|khol|band|karo|kar|chalao|chala|lagao|bhejo|bhej|call|message|gaana|song|video|open|close|stop|play|pause|next|agla|wapas|back|home|volume|torch|batao|bata|dikhao|search|youtube|whatsapp|haan|nahi|yes|no|kya|kaise|kaun|kitna|mera|meri|mujhe|please|lornerio|alarm|timer|photo|selfie|screen|padho|padh|number|pehla|doosra|teesra|reply|jawab|send|sms|inbox|messages|msg|email|location|share|forward|confirm|cancel|ok|theek|thik|sahi|bolo|suno|dekho|likho|instagram|insta|facebook|telegram)\\b",
                RegexOption.IGNORE_CASE);
        // The Devanagari and Gurmukhi blocks.
        indicPattern = new Regex("[\\u0900-\\u097F\\u0A00-\\u0A7F]");
        nameMatcher = new Regex("(?is).*\\blornerio\\b.*");
    }

    /**
     * The microphone is stopped first because the socket is gone either way. When the session is
     * no longer active (for example after disconnect), it only shows "off" and never retries. The
     * checks run in a fixed order: quota, then setup rejection, then key refusal, then everything
     * else. Codes are matched with leading spaces, as in " 403", so that digits inside longer
     * numbers do not match.
     */
    public static final void onSocketFailure(GeminiLiveSession session, String message) {
        boolean wasSetUp = session.setupComplete;
        session.setupComplete = false;
        AudioRecord record = session.micRecord;
        session.micRecord = null;
        session.micThread = null;
        if (record != null) {
            try {
                record.stop();
            } catch (Exception e) {}
        }
        BridgeService.log("live: " + message);
        if (!session.active) {
            session.ui.showStatus("off");
            return;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        if (!StringsKt.contains(lower, "quota", false) && !StringsKt.contains(lower, "resource_exhausted", false)
                && !StringsKt.contains(lower, "429", false)) {
            if (!StringsKt.contains(lower, " 1007 ", false) && !StringsKt.contains(lower, "duplicate function", false)) {
                if (!StringsKt.contains(lower, "api key", false) && !StringsKt.contains(lower, " 403", false)
                        && !StringsKt.contains(lower, "permission_denied", false)
                        && !StringsKt.contains(lower, "unauthenticated", false)) {
                    // The model itself is unavailable: move on to the next one.
                    if (StringsKt.contains(lower, "not found", false) || StringsKt.contains(lower, " 404", false)
                            || StringsKt.contains(lower, "not supported", false)
                            || StringsKt.contains(lower, "invalid_argument", false)
                            || StringsKt.contains(lower, "unsupported", false)) {
                        // Example with three models: index 2 wraps around to 0.
                        session.modelIndex = (session.modelIndex + 1) % MODELS.size();
                    }
                    // A socket that had completed setup before failing earns a fresh set of
                    // retries.
                    if (wasSetUp) {
                        session.retryCount = 0;
                    }
                    // Back-off grows linearly: 1200 ms after the first failure, up to 7200 ms
                    // after the sixth. A seventh failure in a row ends the session.
                    if (++session.retryCount > 6) {
                        session.active = false;
                        session.ui.showFallback("Could not keep Live voice connected. Check the internet and tap LIVE again.");
                        session.ui.showStatus("off");
                        return;
                    }
                    session.ui.showStatus("connecting");
                    session.mainHandler.postDelayed(new AudioTask(session, 7), session.retryCount * 1200L);
                    return;
                }
                session.active = false;
                session.ui.showFallback("The Gemini key was refused for Live voice. Check the key in settings.");
                session.ui.showStatus("off");
                return;
            }
            session.active = false;
            session.ui.showFallback("Gemini rejected the Live voice setup. Please update Lornerio to the latest version.");
            session.ui.showStatus("off");
            return;
        }
        // Every quota error moves on to the next model. With three models, the third quota error
        // in a row gives up, and a successful setup resets the count.
        session.quotaFailures++;
        int nextIndex = session.modelIndex + 1;
        List models = MODELS;
        session.modelIndex = nextIndex % models.size();
        if (session.quotaFailures >= models.size()) {
            session.active = false;
            session.ui.showFallback("Live voice is out of free quota on every model for now. Tap LIVE again later, or use the mic button.");
            session.ui.showStatus("off");
            return;
        }
        BridgeService.log("live: quota on a model, trying " + models.get(session.modelIndex));
        session.ui.showStatus("connecting");
        session.mainHandler.postDelayed(new AudioTask(session, 6), 600L);
    }

    /**
     * Each message is handled by exactly one branch: setupComplete, then toolCall, then
     * serverContent. A goAway is only logged, and the serverContent in the same message is still
     * handled.
     */
    public static final void handleMessage(GeminiLiveSession session, JSONObject message) {
        if (message.has("setupComplete")) {
            session.setupComplete = true;
            session.retryCount = 0;
            session.quotaFailures = 0;
            micSetup: {
                // The microphone is opened only once per session. If micThread is still set from
                // an earlier setup on this session, it is reused.
                if (session.micThread == null) {
                    // 16000 Hz, channel 16 (mono input), encoding 2 (16-bit PCM). The buffer is at
                    // least 12800 bytes, which is 400 ms at 32000 bytes per second.
                    int minBufferSize = AudioRecord.getMinBufferSize(16000, 16, 2);
                    AudioRecord record;
                    try {
                        // Source 7 is the voice-communication source. Echo cancellation and noise
                        // suppression are then added when the device offers them, and a failure of
                        // either is ignored.
                        record = new AudioRecord(7, 16000, 16, 2, Math.max(minBufferSize, 12800));
                    } catch (SecurityException e) {
                        session.ui.showFallback("Microphone permission is needed for Live voice.");
                        break micSetup;
                    }
                    // State 1 means initialized. Any other state releases the recorder and skips
                    // capture.
                    if (record.getState() != 1) {
                        session.ui.showFallback("The microphone could not start.");
                        record.release();
                    } else {
                        try {
                            if (AcousticEchoCanceler.isAvailable()) {
                                AudioEffect effect = AcousticEchoCanceler.create(record.getAudioSessionId());
                                if (effect != null) {
                                    effect.setEnabled(true);
                                }
                            }
                        } catch (Exception e) {}
                        try {
                            if (NoiseSuppressor.isAvailable()) {
                                AudioEffect effect = NoiseSuppressor.create(record.getAudioSessionId());
                                if (effect != null) {
                                    effect.setEnabled(true);
                                }
                            }
                        } catch (Exception e) {}
                        session.micRecord = record;
                        try {
                            // Recording must start before the reader thread, which receives the
                            // same record.
                            record.startRecording();
                        } catch (Exception e) {
                            session.ui.showFallback("The microphone could not start.");
                            break micSetup;
                        }
                        (session.micThread = new Thread(new SessionRunnable(session, 5, record), "rbt-mic")).start();
                    }
                }
            }
            // The listening status and the ready callback follow even when the microphone failed
            // to start.
            session.ui.showStatus("listening");
            ReadyListener listener = session.readyListener;
            if (listener != null) {
                listener.onReady();
            }
            if (session.greetOnStart) {
                // The flag is cleared before the note is sent, so the intro is requested once per
                // flag setting.
                session.greetOnStart = false;
                Date date = new Date();
                // Locale.US gives a fixed shape such as "3:05 PM, Monday, January 6" whatever the
                // device language.
                String now = new SimpleDateFormat("h:mm a, EEEE, MMMM d", Locale.US).format(date);
                String userName = session.prefs.userName();
                session.sendSystemNote("Lornerio is starting up. Say this startup intro exactly, in your manner, then wait for him: "
                        + ("Allow me to introduce myself. I am LORNERIO... a virtual artificial intelligence, built by Acme Studio. I run your phone, and frankly, most of your digital life... twenty-four hours a day, seven days a week. Loading your preferences... Voice systems, calibrated. Phone systems, linked. Network, online. It is "
                        + now + ". All systems are now fully operational. "
                        + (!StringsKt.isBlank(userName) && !userName.equals("Sir")
                                ? "Welcome back, " + userName + "."
                                : "Welcome back.") + " Toh... aaj kya karna hai? Bolo, main ready hoon."));
            }
        } else {
            JSONObject toolCall = message.optJSONObject("toolCall");
            if (toolCall != null) {
                // Any heard text is processed before the tools run, so a confirmation answer in it
                // is seen first.
                session.flushUserTranscript();
                JSONArray calls = toolCall.optJSONArray("functionCalls");
                if (calls != null) {
                    session.toolExecutor.execute(new SessionRunnable(session, 4, calls));
                    return;
                }
            } else {
                if (message.has("goAway")) {
                    BridgeService.log("live: goAway");
                }
                JSONObject content = message.optJSONObject("serverContent");
                if (content != null) {
                    JSONObject input = content.optJSONObject("inputTranscription");
                    if (input != null) {
                        String text = input.optString("text");
                        if (text != null && !StringsKt.isBlank(text)) {
                            // Guarded by the same lock that flushUserTranscript uses to take and
                            // clear the buffer, so no appended text is lost between the two.
                            synchronized (session.userTranscript) {
                                session.userTranscript.append(text);
                            }
                        }
                    }
                    // On barge-in the unfinished reply text is thrown away, the wake deadline is
                    // pulled in, and AudioTask 5 is posted only while TTS holds audio focus.
                    if (content.optBoolean("interrupted")) {
                        synchronized (session.modelTranscript) {
                            session.modelTranscript.setLength(0);
                        }
                        session.scheduleWakeup();
                        if (session.ttsActive) {
                            session.mainHandler.post(new AudioTask(session, 5));
                        }
                    }
                    JSONObject modelTurn = content.optJSONObject("modelTurn");
                    if (modelTurn != null) {
                        JSONArray parts = modelTurn.optJSONArray("parts");
                        if (parts != null) {
                            session.flushUserTranscript();
                            int length = parts.length();
                            for (int index = 0; index < length; index++) {
                                JSONObject part = parts.optJSONObject(index);
                                String data;
                                JSONObject inlineData;
                                if (part != null && (inlineData = part.optJSONObject("inlineData")) != null) {
                                    data = inlineData.optString("data");
                                } else {
                                    data = null;
                                }
                                // Base64 flag 0 is the default decoding. Chunks that arrive while
                                // suppressAudio is set are dropped rather than queued.
                                if (data != null && !StringsKt.isBlank(data) && !session.suppressAudio) {
                                    byte[] pcm = Base64.decode(data, 0);
                                    session.audioExecutor.execute(new SessionRunnable(session, 3, pcm));
                                }
                            }
                        }
                    }
                    JSONObject output = content.optJSONObject("outputTranscription");
                    if (output != null) {
                        String text = output.optString("text");
                        if (text != null && !StringsKt.isBlank(text)) {
                            session.flushUserTranscript();
                            synchronized (session.modelTranscript) {
                                session.modelTranscript.append(text);
                            }
                        }
                    }
                    // The reply is taken and cleared under its lock. A blank reply skips the HUD
                    // update, but the audio tasks below are still queued.
                    if (content.optBoolean("turnComplete")) {
                        session.flushUserTranscript();
                        String said;
                        synchronized (session.modelTranscript) {
                            String transcript = session.modelTranscript.toString();
                            said = StringsKt.trim(transcript).toString();
                            session.modelTranscript.setLength(0);
                        }
                        session.suppressAudio = false;
                        if (!StringsKt.isBlank(said)) {
                            session.tools.lastSaid = said;
                            BridgeService.log("said: ".concat(said));
                            // Chooses between the asset-based UI channel and direct JavaScript,
                            // based on the HUD owner's prefs.
                            HudActivity hud = session.ui.owner;
                            Prefs hudPrefs = hud.prefs;
                            if (hudPrefs.useAppAssets()) {
                                session.ui.send("said", "text", said);
                            } else {
                                hud.runJs("hud.onReply(" + HudActivity.jsonQuote(said) + ")");
                            }
                        }
                        // Queued on the single audio thread, this runs only after every audio
                        // chunk of the finished turn.
                        session.audioExecutor.execute(new AudioTask(session, 1));
                        session.mainHandler.postDelayed(new AudioTask(session, 3), 250L);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless active is already true. A blank key turns the session off instead of
     * connecting.
     */
    public final void connect() {
        if (!active) {
            return;
        }
        if (StringsKt.isBlank(prefs.geminiKey())) {
            active = false;
            ui.showFallback("Add your Gemini key in settings for Live voice.");
            ui.showStatus("off");
            return;
        }
        ui.showStatus("connecting");
        String url = "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key="
                .concat(prefs.geminiKey());
        // The Live host follows GeminiAssistant.baseUrl (http -> ws, https -> wss).
        url = GeminiAssistant.baseUrl.replaceFirst("^http", "ws") + url.substring(url.indexOf("/ws/"));
        BridgeService.log("live: connecting " + (String) MODELS.get(modelIndex));
        OkHttpClient client = httpClient;
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // The socket field is set as soon as the connection is requested. sendJson can use it
        // before setup completes.
        socket = client.newWebSocket(requestBuilder.build(), new SocketListener(1, this));
    }

    public final void scheduleWakeup() {
        // Never moves the deadline later: at most 300 ms from now, or the existing deadline if
        // that is sooner.
        wakeDeadline = Math.min(wakeDeadline, System.currentTimeMillis() + 300);
        audioExecutor.execute(new AudioTask(this, 0));
    }

    public final void flushUserTranscript() {
        String heard;
        // Takes and clears the buffer in one locked step. Text appended afterwards starts the next
        // utterance.
        synchronized (userTranscript) {
            String transcript = userTranscript.toString();
            heard = StringsKt.trim(transcript).toString();
            userTranscript.setLength(0);
        }
        if (!StringsKt.isBlank(heard)) {
            onUserSpeech(heard);
        }
    }

    public final void onUserSpeech(String text) {
        // Runs for every non-blank flushed utterance. It records the text in both places and drops
        // any tool calls still awaited from the earlier turn.
        lastHeard = text;
        heardPending = false;
        tools.lastHeard = text;
        pendingCalls.clear();
        AssistantTools assistant = tools;
        // A pending confirmation older than 90 seconds is dropped.
        if (assistant.pendingAction != null && System.currentTimeMillis() - assistant.pendingSince > 90000L) {
            Pair stale = tools.pendingAction;
            BridgeService.log("pending purana tha -> hataya: " + (stale != null ? (String) stale.getFirst() : null));
            tools.pendingAction = null;
            pendingContext = "";
        }
        BridgeService.log("heard: ".concat(text));
        HudActivity hud = ui.owner;
        Prefs hudPrefs = hud.prefs;
        if (hudPrefs.useAppAssets()) {
            ui.send("heard", "text", text);
        } else {
            hud.runJs("hud.onUser(" + HudActivity.jsonQuote(text) + ")");
        }
        Pair pending = tools.pendingAction;
        // Only a clear yes or no settles the pending action. Any other answer leaves it waiting
        // until the 90-second expiry.
        if (pending != null) {
            String answer = AppHelpers.yesNo(text);
            if ("yes".equals(answer)) {
                tools.pendingAction = null;
                String context = pendingText;
                // On yes, the action and pendingText run on the tool executor. The action is
                // cleared first, so a second yes cannot run it again.
                toolExecutor.execute(new PostedTask(pending, context, this, 2));
                return;
            }
            if ("no".equals(answer)) {
                tools.pendingAction = null;
                sendSystemNote("He said no. It was cancelled; nothing was sent or done. Say so in a few words.");
            }
        }
    }

    /**
     * Returns false for blank text, any Devanagari or Gurmukhi, a command word, or text where
     * fewer than half the words are stop words. Returns true when two or more characters come from
     * nonLatinPattern's scripts. Example: "la vida es bella" has 3 stop words out of 4, and 6 is
     * not below 4, so it returns true. "hello world" has 0 stop words, and 0 is below 2, so it
     * returns false.
     */
    public final boolean isWorthSending(String text) {
        String trimmed = StringsKt.trim(text).toString();
        if (!StringsKt.isBlank(trimmed) && !indicPattern.containsMatchIn(trimmed)) {
            if (SequencesKt.count(nonLatinPattern.findAll(trimmed, 0)) < 2) {
                String lower = trimmed.toLowerCase(Locale.ROOT);
                Pattern nonLetters = Pattern.compile("[^\\p{L}]+");
                Matcher matcher = nonLetters.matcher(lower);
                Iterable pieces;
                // Splits on runs of non-letters. The empty leading and trailing pieces this
                // produces are removed by the blank filter below.
                if (!matcher.find()) {
                    pieces = CollectionsKt.listOf(lower);
                } else {
                    ArrayList split = new ArrayList<>(10);
                    int start = 0;
                    do {
                        split.add(lower.subSequence(start, matcher.start()).toString());
                        start = matcher.end();
                    } while (matcher.find());
                    split.add(lower.subSequence(start, lower.length()).toString());
                    pieces = split;
                }
                ArrayList words = new ArrayList<>();
                for (Object piece : pieces) {
                    if (!StringsKt.isBlank((String) piece)) {
                        words.add(piece);
                    }
                }
                if (words.isEmpty() || commandPattern.containsMatchIn(trimmed)) {
                    return false;
                }
                int stopCount = 0;
                for (Object word : words) {
                    if (stopWords.contains((String) word)) {
                        stopCount++;
                    }
                }
                if (stopCount * 2 < words.size()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final void sendJson(JSONObject message) {
        try {
            // Reads the volatile socket once, so a concurrent disconnect that clears it cannot
            // cause a null dereference. Sending is skipped while no socket exists, and send errors
            // are ignored.
            WebSocket webSocket = socket;
            if (webSocket != null) {
                String payload = message.toString();
                webSocket.send(payload);
            }
        } catch (Exception e) {}
    }

    public final void sendText(String text) {
        try {
            // A single user turn marked complete, so the model answers straight away.
            JSONObject message = new JSONObject()
                    .put("clientContent",
                    new JSONObject()
                    .put("turns",
                    new JSONArray()
                    .put(new JSONObject().put("role", "user")
                    .put("parts", new JSONArray().put(new JSONObject().put("text", text))))).put("turnComplete", true));
            sendJson(message);
        } catch (Throwable thrown) {
            // Lets a JSONException, which is a checked exception, escape without declaring it.
            throw rethrow(thrown);
        }
    }

    public final void releaseAudioFocus() {
        ttsActive = false;
        // Pulls the deadline to at most 700 ms from now. The lazy values are created here if this
        // is their first use.
        wakeDeadline = Math.min(wakeDeadline, System.currentTimeMillis() + 700);
        try {
            ((AudioManager) audioManager.getValue()).abandonAudioFocusRequest((AudioFocusRequest) focusRequest.getValue());
        } catch (Exception e) {}
        audioExecutor.execute(new AudioTask(this, 4));
        this.ui.showStatus(active ? "listening" : "off");
    }

    public final void disconnect() {
        // active is cleared first, so the failure callback raised by closing the socket shows
        // "off" instead of scheduling a reconnect.
        active = false;
        setupComplete = false;
        greetOnStart = false;
        AudioRecord record = this.micRecord;
        this.micRecord = null;
        micThread = null;
        if (record != null) {
            try {
                record.stop();
            } catch (Exception e) {}
        }
        try {
            WebSocket webSocket = socket;
            if (webSocket != null) {
                // Close code 1000 is a normal closure.
                webSocket.close(1000, "bye");
            }
        } catch (Exception e) {}
        // After this, sendJson and sendText do nothing until connect opens a new socket.
        socket = null;
        scheduleWakeup();
        ttsActive = false;
        this.ui.showStatus("off");
    }

    public final void sendSystemNote(String note) {
        sendText("[SYSTEM, not the user] " + note);
    }

    /**
     * Builds the track once and reuses it. 24000 Hz, channel mask 4 (mono output), encoding 2
     * (16-bit). The buffer is at least 19200 bytes, which is 400 ms at 48000 bytes per second.
     * Mode 1 is streaming.
     */
    public final AudioTrack ensurePlaybackTrack() {
        AudioTrack track = playbackTrack;
        if (track != null) {
            return track;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(24000, 4, 2);
        AudioFormat format = new AudioFormat.Builder().setSampleRate(24000).setEncoding(2).setChannelMask(4).build();
        int bufferSize = Math.max(minBufferSize * 4, 19200);
        AudioAttributes attributes = this.audioAttributes;
        AudioTrack created = new AudioTrack(attributes, format, bufferSize, 1, 0);
        try {
            // Plays at 23280 Hz, slightly below the 24000 Hz format. If the rate cannot be set,
            // the track keeps its format rate.
            created.setPlaybackRate(23280);
        } catch (Exception e) {}
        created.play();
        // A new track's head position starts at zero, so the written-sample count starts there
        // too.
        playbackSamples = 0L;
        playbackTrack = created;
        return created;
    }

    public final void playPcm(byte[] pcm) {
        AudioTrack track;
        int offset;
        try {
            track = ensurePlaybackTrack();
            offset = 0;
        } catch (Exception e) {
            return;
        }
        int written;
        // Writes can stop early when the session ends or audio is suppressed. A non-positive write
        // count ends the loop.
        for (; offset < pcm.length && active && !suppressAudio; offset += written) {
            written = track.write(pcm, offset, pcm.length - offset);
            if (written <= 0) {
                break;
            }
        }
        // Samples still queued in the track decide when playback will have finished.
        long queued = (playbackSamples += (long) (offset / 2)) - (track.getPlaybackHeadPosition() & 0xffffffffL);
        long now = System.currentTimeMillis();
        // Example: 4656 queued samples at 23280 Hz is 200 ms, so the deadline becomes now plus 900
        // ms. A negative queue counts as zero.
        wakeDeadline = (queued < 0L ? 0L : queued) * 1000 / 23280 + now + 700;
    }

    /** The first message on a new socket: model, voice replies, both transcripts and the tools. */
    public final JSONObject setupMessage() {
        try {
            // The model comes from modelIndex, so each failover builds the setup for the next
            // model. The two empty transcription objects turn on the text that handleMessage
            // gathers for each side.
            String instruction = activity.brain.systemPrompt() + activity.brain.personaLine() + tools.languageHint();
            return new JSONObject().put("setup", new JSONObject()
                    .put("model", "models/" + MODELS.get(modelIndex))
                    .put("generationConfig", new JSONObject().put("responseModalities", new JSONArray().put("AUDIO")))
                    .put("systemInstruction", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", instruction))))
                    .put("tools", new JSONArray().put(new JSONObject().put("functionDeclarations", tools.buildToolSpecs())))
                    .put("inputAudioTranscription", new JSONObject())
                    .put("outputAudioTranscription", new JSONObject()));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Reconnects a running session, so a changed Gemini key is used at once. */
    public final void reloadKeys() {
        // connect refuses to run while inactive, and disconnect clears active, so the flag is set
        // again before reconnecting.
        if (!active) {
            return;
        }
        disconnect();
        active = true;
        connect();
    }

    // Lets a checked exception pass through unwrapped.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so any Throwable is thrown as it is. The method never
        // returns, and the return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
