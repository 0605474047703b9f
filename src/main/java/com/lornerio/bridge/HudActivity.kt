/*
 * Hosts a WebView-rendered HUD and connects it to Android speech recognition, text-to-speech, a
 * Gemini assistant, a Gemini Live voice session, licence checks and the PC link. onCreate builds
 * the collaborators in a fixed order (prefs, intent extras, tools and brain, speech, Live, PcApi),
 * then the WebView, its "Android" JavaScript bridge and the page. The page calls into Api on a
 * WebView background thread. Most calls hop to the main Handler, while turns, licence and key work
 * go to the single-thread worker and page API requests go to the three-thread fanout pool. Every
 * answer back to the page goes through runJs, which posts script to the main thread. The theme
 * player, themeLooping, themeDucked and themeToken are shared by the theme methods and the fade
 * steps, and bumping themeToken leaves earlier scheduled fades with a stale token.
 */
package com.lornerio.bridge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import common.LiveListener
import org.json.JSONObject
import settings.Prefs
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Hosts the HUD web page and bridges it to speech, Gemini, Gemini Live, the licence
 * and the PC link.
 */
class HudActivity : Activity() {
    /**
     * Holds the recognizer, the TTS engine and the listening and speaking flags that
     * startVoiceInput, mic, stopMic and stopSpeaking read and change on the main thread.
     */
    lateinit var voice: SpeechController
    /**
     * Set only when startVoiceInput requests the microphone, so a result for request code 11
     * restarts voice input once and not after unrelated permission prompts.
     */
    var awaitingMicPermission = false

    /**
     * Created in onCreate. Lifecycle callbacks check ::webView.isInitialized before using it.
     */
    lateinit var webView: WebView
    /**
     * Assigned first in onCreate. runJs reads prefs.useAppAssets(), so no script can be sent
     * before this is set.
     */
    lateinit var prefs: Prefs

    // ── the brain ────────────────────────────────────────────────────────────────
    lateinit var tools: AssistantTools
    /**
     * Built over tools. Api.save clears its history on "reset", and Api.testKey uses it to send a
     * one-word probe.
     */
    lateinit var brain: GeminiAssistant

    /** Live voice session. */
    lateinit var live: GeminiLiveSession

    /** Runs turns, licence and key checks off the main thread. */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    // Runs the HUD's API requests.
    val fanout: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * The main-thread handler that receives every page script and every UI or recognizer call that
     * starts on another thread.
     */
    @JvmField val main = Handler(Looper.getMainLooper())
    // The theme music player, null while no theme is playing.
    var player: MediaPlayer? = null
    // Re-open the mic once the current reply has been spoken.
    @Volatile var resumeHandsFree = false
    /**
     * Handles the page's API requests in apiAsync. checkPlan sets its planPending flag when it
     * opens the plan screen on the terminal page.
     */
    lateinit var pcApi: PcApi
    // True while a turn is running; a new utterance is queued instead of started.
    @Volatile var finishingTurn = false
    // The latest thing the user said while a turn was still running.
    @Volatile var queuedUtterance: String? = null
    // Whether the theme loops.
    var themeLooping = false
    // While set, the theme plays at the lower volume.
    var themeDucked = false
    // Bumped to cancel queued fade steps.
    var themeToken = 0

    // Whether launch-intent extras are applied.
    private val extrasEnabled: Boolean by lazy(HudCallback(this, 4))
    /**
     * Passed into the Live session when onCreate builds it.
     */
    val liveListener = LiveListener(8, this)

    /**
     * Starts one recognition turn and must run on the main thread. Without the mic permission it
     * requests it under code 11 and returns, and onRequestPermissionsResult calls back here once
     * it is granted.
     */
    fun startVoiceInput() {
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            awaitingMicPermission = true
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 11); return
        }
        // The theme is stopped before the availability check, so it stops even when recognition
        // turns out to be unavailable.
        stopThemeSound()
        if (!SpeechRecognizer.isRecognitionAvailable(voice.context)) {
            runJs("hud.onHint('Speech recognition is not available on this phone. Install the Google app.')"); return
        }
        // The page switches to listening before any reply is interrupted or the recognizer is
        // started.
        runJs("hud.onState('listening')")
        val v = voice
        // Talking over a reply stops the reply first.
        if (v.speaking) {
            try { v.tts?.stop() } catch (e: Exception) {}
            v.speaking = false
            v.hud.onSpeakingDone()
        }
        // A second call while a turn is open only stops any reply and repeats the listening state.
        // No second startListening is issued.
        if (v.listening) return
        if (!SpeechRecognizer.isRecognitionAvailable(v.context)) {
            v.hud.onVoiceError("no_recognizer"); return
        }
        // The recognizer is created lazily, once, and reused for later turns. onDestroy destroys
        // it and sets the field back to null.
        if (v.recognizer == null) {
            val recognizer = SpeechRecognizer.createSpeechRecognizer(v.context)
            v.recognizer = recognizer
            recognizer?.setRecognitionListener(VoiceListener(v))
        }
        // Both flags are reset before each turn, so results are tracked per turn and the listening
        // state is set before the engine starts.
        v.resultDelivered = false
        v.listening = true
        // Free-form model, partial results, one best result, and the language from speechLocale,
        // which save and handleIntentExtras set to "hi-IN" or "en-IN".
        val intent = Intent("android.speech.action.RECOGNIZE_SPEECH")
            .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
            .putExtra("android.speech.extra.LANGUAGE", v.speechLocale)
            .putExtra("android.speech.extra.LANGUAGE_PREFERENCE", v.speechLocale)
            .putExtra("android.speech.extra.PARTIAL_RESULTS", true)
            .putExtra("android.speech.extra.MAX_RESULTS", 1)
            .putExtra("calling_package", v.context.packageName)
        // If startListening throws, listening is cleared so the next mic tap can start again, and
        // the message (or "error") goes to the page's voice error handler.
        try {
            v.recognizer?.startListening(intent)
        } catch (e: Exception) {
            v.listening = false
            v.hud.onVoiceError(e.message ?: "error")
        }
    }

    /** The state the HUD renders: settings, permissions, licence and PC link. */
    fun statusJson(): JSONObject {
        // Accessibility counts as on whenever the service has a live instance.
        val accessibilityOn = ScreenAccessibilityService.instance != null
        // SMS needs both send and read, while location accepts either the coarse or the fine
        // grant.
        val perms = JSONObject().put("mic", hasPermission(Manifest.permission.RECORD_AUDIO))
            .put("contacts", hasPermission(Manifest.permission.READ_CONTACTS))
            .put("phone", hasPermission(Manifest.permission.CALL_PHONE))
            .put("sms", hasPermission(Manifest.permission.SEND_SMS) && hasPermission(Manifest.permission.READ_SMS))
            .put("location",
                hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            .put("accessibility", accessibilityOn).put("overlay", Settings.canDrawOverlays(this))
            .put("notifications", Build.VERSION.SDK_INT < 33 || hasPermission(Manifest.permission.POST_NOTIFICATIONS))
        // Reported as false when the PowerManager lookup throws.
        var batteryExempt = false
        try {
            batteryExempt = (getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)
        } catch (e: Exception) {}
        perms.put("battery", batteryExempt)
        // Stays at its initial value if the package lookup fails.
        var version: String? = ""
        try {
            version = packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {}
        // Only the last four characters of the key leave the app, so a key ending "wXyZ" shows as
        // "wXyZ". keySet is false for a blank key.
        return JSONObject().put("name", prefs.userName())
            .put("keySet", !prefs.geminiKey().isBlank())
            .put("keyTail", prefs.geminiKey().takeLast(4))
            .put("model", prefs.model())
            .put("replyLang", prefs.replyLang())
            .put("handsFree", prefs.sharedPrefs.getBoolean("hands_free", false))
            .put("themeOn", prefs.sharedPrefs.getBoolean("theme_on", true))
            .put("termsOk", prefs.sharedPrefs.getBoolean("terms_ok", false))
            .put("setupDone", prefs.sharedPrefs.getBoolean("setup_done", false))
            .put("perms", perms).put("version", version)
            .put("device", LicenceConfig.deviceId(this))
            .put("licence", LicenceConfig.status(this, prefs).toJson())
            .put("pc", JSONObject().put("enabled", prefs.sharedPrefs.getBoolean("enabled", false))
                .put("host", prefs.host())
                .put("connected", BridgeService.linkState == LinkState.CONNECTED))
            .put("sttOk", SpeechRecognizer.isRecognitionAvailable(voice.context))
    }

    /**
     * Increments themeToken before releasing, so fades already scheduled by fadeOutTheme carry an
     * older token than the current one.
     */
    fun stopThemeSound() {
        themeToken++
        try {
            // stop can throw in some MediaPlayer states, for example before preparation finishes.
            // The catch lets release and the reset below still run.
            player?.stop()
        } catch (e: Exception) {}
        player?.release()
        player = null
        themeLooping = false
    }

    /**
     * Ducked volume is a quarter of the normal level (0.09 versus 0.36). The isInitialized guard
     * lets this run before onCreate assigns live.
     */
    fun themeVolume(): Float {
        if (themeDucked || (::live.isInitialized && live.ttsActive)) return 0.09f
        return 0.36f
    }

    /**
     * Back never finishes the activity here. It either hands the page's answer ('1' or '0') to
     * BackPressCallback or moves the task to the background, which keeps the activity and its
     * sessions alive.
     */
    override fun onBackPressed() {
        // On the terminal page, Back first asks the page whether the setup screen is showing.
        if (prefs.useAppAssets() && ::webView.isInitialized) {
            webView.evaluateJavascript("(function(){try{var s=document.getElementById('setup');return (s&&getComputedStyle(s).display!=='none')?'1':'0';}catch(e){}return '0';})()",
                BackPressCallback(0, this))
            return
        }
        moveTaskToBack(true)
    }

    /**
     * A null error is ignored. Every other error returns the page to ready, and "busy" shows no
     * hint.
     */
    fun onVoiceError(error: String?) {
        error ?: return
        runJs("hud.onState('ready')")
        when (error) {
            "permission" -> runJs("hud.onHint('Microphone permission is needed.')")
            "busy" -> { }
            "network" -> runJs("hud.onHint('Speech recognition needs the internet.')")
            "nothing" -> runJs("hud.onHint('I did not catch that. Tap the mic and try again.')")
            else -> runJs("hud.onHint(${jsonQuote("Microphone error: $error")})")
        }
    }

    /**
     * The order matters. prefs must exist before handleIntentExtras writes to it, and the extras
     * are applied before voice reads replyLang and stt_lang below. Live and PcApi take tools and
     * brain, so those are built first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this, 10)

        handleIntentExtras(intent)

        tools = AssistantTools(this, prefs)
        brain = GeminiAssistant(prefs, tools, HudHook(this, 0))

        tools.think = HudHook(this, 3)
        tools.thinkWeb = HudHook(this, 4)
        tools.thinkImage = HudHook(this, 5)
        tools.thinkChat = HudHook(this, 6)
        tools.thinkSteps = HudHook(this, 7)

        voice = SpeechController(this, this)
        var ttsVoice: String? = prefs.getString("tts_voice", "")
        // These two stored values are never passed on as a TTS voice name; voiceName gets an empty
        // string instead.
        if (ttsVoice == "robot" || ttsVoice == "eleven") ttsVoice = null
        voice.voiceName = ttsVoice ?: ""
        voice.languageCode = prefs.replyLang()
        // The engine initialises asynchronously through TtsInitListener. Api.save only reapplies
        // voice settings once voice.ttsReady is set.
        voice.tts = TextToSpeech(voice.context, TtsInitListener(voice)).also {
            it.setOnUtteranceProgressListener(TtsProgressListener(voice))
        }
        // Recognition falls back to "en-IN" when no stt_lang has been saved.
        voice.speechLocale = prefs.getString("stt_lang", "en-IN")

        live = GeminiLiveSession(this, prefs, tools, HudHook(this, 8), liveListener)
        tools.onLanguageChange = HudHook(this, 9)
        // The Live session is already built, so its close hook can be attached right away.
        live.onClosed = HudCallback(this, 2)

        pcApi = PcApi(this, prefs, tools, brain, HudCallback(this, 3), HudCallback(this, 0),
            HudHook(this, 1), HudHook(this, 2))
        // A static hook on LiveService. onDestroy clears it when the activity is really destroyed.
        LiveService.stopLive = HudCallback(this, 1)

        webView = WebView(this)
        val root = FrameLayout(this).apply {
            setBackgroundColor(0xFF04121F.toInt())
            addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        setContentView(root); webView.setBackgroundColor(0xFF04121F.toInt())

        // Window insets are turned into padding on the root, and the request makes the first inset
        // pass happen now.
        root.setOnApplyWindowInsetsListener(InsetsPaddingListener())
        root.requestApplyInsets()

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            setSupportMultipleWindows(false)
            useWideViewPort = true; loadWithOverviewMode = true
        }
        webView.webChromeClient = HudChromeClient(this)
        webView.webViewClient = HudWebViewClient(this, root)
        // The page reaches Api as window.Android. Only its @JavascriptInterface methods are
        // callable from script.
        webView.addJavascriptInterface(Api(), "Android")

        // The uptime at this point is passed to FirstFrameListener, which is registered before the
        // page load starts.
        val startedAt = SystemClock.uptimeMillis()
        root.viewTreeObserver.addOnPreDrawListener(FirstFrameListener(this, startedAt, root))
        // The terminal page loads from the appassets URL and the classic HUD from the bundled
        // asset. runJs drops "hud." calls while the terminal page is in use.
        if (prefs.useAppAssets()) {
            webView.loadUrl("https://appassets.lornerio/index.html")
        } else {
            webView.loadUrl("file:///android_asset/hud.html")
        }

        // The theme, once setup has been finished.
        if (prefs.sharedPrefs.getBoolean("theme_on", true) && prefs.sharedPrefs.getBoolean("setup_done", false) && !prefs.useAppAssets()) playThemeSound(false)

        // Queued on the single worker, so anything the page queues later on worker runs after it.
        worker.execute(HudTask(this, 0))

        // Bring the PC link up when it is switched on and a host is set.
        if (prefs.sharedPrefs.getBoolean("enabled", false) && !prefs.host().isBlank()) BridgeService.startBridge(this, false)
    }

    /**
     * isChangingConfigurations is true while the activity is being recreated, for example on
     * rotation, so Live and LiveService survive that. Speech, the theme and the executors are
     * still torn down.
     */
    override fun onDestroy() {
        // Rotation keeps the Live session; a real destroy ends it.
        if (!isChangingConfigurations && ::live.isInitialized) {
            try { live.disconnect() } catch (e: Exception) {}
            LiveService.stopLive = null
            if (LiveService.instance != null) LiveService.stop(this)
        }
        // The recognizer and TTS are released and set to null even on rotation; the new instance
        // builds its own in onCreate.
        try { voice.recognizer?.destroy() } catch (e: Exception) {}
        voice.recognizer = null
        try { voice.tts?.shutdown() } catch (e: Exception) {}
        voice.tts = null
        stopThemeSound()
        // shutdown lets queued tasks finish but rejects new ones; after it, execute throws
        // RejectedExecutionException.
        worker.shutdown()
        fanout.shutdown()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * A relaunch of the running activity reapplies the extras and pushes fresh state to the page.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntentExtras(intent)
        // The status is sent as a quoted string and parsed by the page, so characters in names or
        // hosts cannot break the script.
        runJs("hud.onState(JSON.parse(" + jsonQuote(statusJson().toString()) + "))")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only code 11 restarts voice input. Code 12 from requestPerms, like any other result,
        // only refreshes the page's state below.
        if (requestCode == 11 && awaitingMicPermission) {
            awaitingMicPermission = false
            if (hasPermission(Manifest.permission.RECORD_AUDIO)) startVoiceInput()
        }
        runJs("hud.onState(JSON.parse(" + jsonQuote(statusJson().toString()) + "))")
    }

    /** The answer to the screen capture prompt that screen recording asked for. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the screen-capture consent request is handled here; other request codes are
        // ignored.
        if (requestCode == commands.CommandHandler.CONSENT_REQUEST) commands.CommandHandler.consentResult(this, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        runJs("hud.onState(JSON.parse(" + jsonQuote(statusJson().toString()) + "))")
    }

    override fun onStart() {
        super.onStart()
        // Marks the UI as visible before posting LiveForegroundTask(false) to the running
        // service's handler.
        LiveService.uiVisible = true
        val service = LiveService.instance
        if (service != null) service.handler.post(LiveForegroundTask(false, service))
        if (::webView.isInitialized) {
            try { webView.onResume() } catch (e: Exception) {}
        }
    }

    override fun onStop() {
        LiveService.uiVisible = false
        // The service is told only while a Live session is active; otherwise it just sees
        // uiVisible cleared.
        if (::live.isInitialized && live.active) {
            val service = LiveService.instance
            if (service != null) service.handler.post(LiveForegroundTask(true, service))
        }
        if (::webView.isInitialized) {
            try { webView.onPause() } catch (e: Exception) {}
        }
        super.onStop()
    }

    /** Null when a phone command may run; otherwise opens the plan screen and returns a BLOCKED note for the model. */
    fun checkPlan(): String? {
        // Decides whether a phone command may run. A licensed device is allowed at once. If the
        // last check ("lic_checked") is more than 21,600,000 ms (six hours) old, a refresh starts
        // on a new thread without waiting for it. An unlicensed device refreshes first when a key
        // is stored or trialLeft is negative, then spends one free trial command on the server.
        val p = prefs
        val now = System.currentTimeMillis()
        val (allowed, why) = if (LicenceConfig.isLicensed(this, p)) {
            if (now - p.sharedPrefs.getLong("lic_checked", 0L) > 21600000L) {
                Thread(SessionRunnable(this, 2, p)).start()
            }
            Pair(true, "")
        } else {
            try {
                if (!p.licenceKey().isBlank() || p.trialLeft() < 0) {
                    LicenceConfig.refresh(this, p)
                }
                if (LicenceConfig.isLicensed(this, p)) {
                    Pair(true, "")
                } else {
                    val (reply, raw) = LicenceConfig.post("/v1/trial/use", JSONObject().put("device", LicenceConfig.deviceId(this)))
                    // A trial is granted only when the reply is ok and its signature verifies for
                    // this device with status "trial". An ok reply that fails verification is
                    // refused without touching the trial count.
                    val signed = if (reply.optBoolean("ok")) {
                        LicenceSignature.verify(reply.optString("sig"), LicenceConfig.deviceId(this), raw)
                    } else {
                        null
                    }
                    if (signed != null && signed.optString("st") == "trial") {
                        // Two separate commits. trial_total falls back to 2 when the reply has no
                        // total.
                        p.sharedPrefs.edit().putInt("trial_left", reply.optInt("left")).commit()
                        p.sharedPrefs.edit().putInt("trial_total", reply.optInt("total", 2)).commit()
                        Pair(true, "")
                    } else if (reply.optBoolean("ok")) {
                        Pair(false, "Could not verify your free command securely. Please try again.")
                    } else {
                        // A refused trial zeroes trial_left, so the classic page sees no free
                        // commands left.
                        p.sharedPrefs.edit().putInt("trial_left", 0).commit()
                        Pair(false, "Your free commands on this phone are used up. Chat stays free; commands that act on the phone need a plan.")
                    }
                }
            } catch (e: OfflineException) {
                // Offline means refused; nothing is counted or stored.
                Pair(false, "I need the internet to check your plan. Please connect and try again.")
            }
        }
        // The classic page receives the licence status on every check, allowed or not.
        if (!prefs.useAppAssets()) {
            runJs("hud.onLicence(" + LicenceConfig.status(this, prefs).toJson() + ")")
        }
        if (allowed) return null
        // On the terminal page the plan screen opens through Live when a session is active,
        // otherwise through the page's own plan call. planPending is set in both cases.
        if (prefs.useAppAssets()) {
            pcApi.planPending = true
            if (live.active) {
                sendLive(JSONObject().put("type", "plan"))
            } else {
                runJs("__rbt.plan()")
            }
        } else {
            runJs("hud.openPlan()")
        }
        return "BLOCKED: " + why + " Tell the user in one short line that this needs a plan (the plan screen is already open). Do nothing else."
    }

    /**
     * Blank or whitespace-only text is ignored. While a turn runs, only the latest utterance is
     * kept: saying "a" and then "b" before the turn ends leaves "b" queued.
     */
    fun submitUserText(text: String) {
        val t = text.trim()
        if (t.isBlank()) return
        if (finishingTurn) {
            queuedUtterance = t
            runJs("hud.onHint('One moment, finishing the last one...')")
            return
        }
        // The busy flag is set before the turn is queued on worker, so a second call arriving
        // right after is queued instead of starting a parallel turn.
        finishingTurn = true
        stopThemeSound()
        BridgeService.log("user: $t")
        runJs("hud.onUser(" + jsonQuote(t) + ")")
        runJs("hud.onState('thinking')")
        worker.execute(HudTextTask(this, t, 1))
    }

    fun hasPermission(permission: String): Boolean =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Safe to call from any thread because the script is posted to main. On the terminal page
     * "hud.onState('ready')" is dropped, while "__rbt.resolve(...)" and "__rbt.live(...)" pass
     * through.
     */
    fun runJs(js: String) {
        // The terminal page has no `hud` object.
        if (prefs.useAppAssets() && js.startsWith("hud.")) return
        main.post(HudTextTask(this, js, 2))
    }

    fun sendLive(message: JSONObject) {
        // The message goes to the page as a quoted JSON string, which the page is left to parse.
        runJs("__rbt.live(" + jsonQuote(message.toString()) + ")")
    }

    /** A Live command from the page: hush, stop, text or start. */
    fun handleLiveCommand(json: String) {
        // Malformed JSON is ignored. An unknown or missing type matches no branch and does
        // nothing.
        val command = try { JSONObject(json) } catch (e: Exception) { return }
        when (command.optString("type")) {
            "hush" -> {
                // Hush mutes Live audio and schedules a wake-up. Audio focus is released only
                // while Live TTS is playing.
                live.suppressAudio = true
                live.scheduleWakeup()
                if (live.ttsActive) live.releaseAudioFocus()
            }
            "stop" -> {
                live.disconnect()
                LiveService.stop(this)
            }
            "text" -> {
                val t = command.optString("text").trim()
                // Text is dropped until Live setup completes. Otherwise it is recorded as user
                // speech and then sent.
                if (!t.isBlank() && live.setupComplete) {
                    live.onUserSpeech(t)
                    live.sendText(t)
                }
            }
            "start" -> {
                // Without the mic the page is told to fall back, and no service or session is
                // started.
                if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    sendLive(JSONObject().put("type", "fallback").put("why", "Microphone permission is needed for Live voice."))
                    return
                }
                // A failure to start the foreground service is swallowed; the session still
                // connects below.
                try { startForegroundService(Intent(this, LiveService::class.java)) } catch (e: Exception) {}
                val intro = command.optBoolean("intro", true)
                // A start during an active session changes nothing. A new session resets both
                // counters and greets only when the command's intro (default true) and the
                // live_intro pref (default true) both allow it.
                if (!live.active) {
                    live.active = true
                    live.turnCount = 0
                    live.retryCount = 0
                    live.greetOnStart = intro && live.prefs.sharedPrefs.getBoolean("live_intro", true)
                    live.connect()
                }
            }
        }
    }

    /** A reply finished speaking; in hands-free mode the mic opens again. */
    fun onSpeakingDone() {
        // The mic reopens 350 ms later only if hands-free is on or a one-time resume was
        // requested, and no turn is running. resumeHandsFree is cleared when that happens.
        runJs("hud.onState('ready')")
        if ((prefs.sharedPrefs.getBoolean("hands_free", false) || resumeHandsFree) && !finishingTurn) {
            resumeHandsFree = false
            main.postDelayed(HudTask(this, 3), 350L)
        }
    }

    fun playThemeSound(loop: Boolean) {
        try {
            val current = player
            // A player that is already playing is reused, and the loop flag can only be switched
            // on here: with looping off, playThemeSound(true) turns it on, but
            // playThemeSound(false) never turns it off.
            if (current != null && current.isPlaying) {
                themeLooping = themeLooping || loop
                current.isLooping = themeLooping
                return
            }
            // Any stale player is released and pending fades are made stale before a new one is
            // built from the asset.
            stopThemeSound()
            val fd = assets.openFd("lornerio_theme.ogg")
            val mp = MediaPlayer()
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            // MediaPlayer keeps its own handle to the data source, so the asset descriptor is
            // closed right after setDataSource.
            fd.close()
            themeLooping = loop
            mp.isLooping = loop
            mp.setVolume(themeVolume(), themeVolume())
            mp.setOnCompletionListener(ThemeCompletionListener(this))
            mp.setOnPreparedListener(ThemePreparedListener(this))
            player = mp
            // prepareAsync returns at once. Any exception in this method is swallowed, so a
            // missing asset leaves no theme playing.
            mp.prepareAsync()
        } catch (e: Exception) {}
    }

    /** Settings handed over in the launching intent (key, name, language, licence, "say this"). */
    fun handleIntentExtras(intent: Intent?) {
        // Consent handling runs for every intent, even a null one or when extras are disabled.
        // extrasEnabled is computed once, on first use.
        commands.CommandHandler.askConsent(this, intent)
        if (intent == null || !extrasEnabled) return
        // Each URL override applies only when non-blank and is stored trimmed in a static field,
        // so it lasts for the process rather than this activity.
        intent.getStringExtra("licence_url")?.takeUnless { it.isBlank() }?.let { LicenceConfig.baseUrl = it.trim() }
        intent.getStringExtra("gemini_key")?.takeUnless { it.isBlank() }?.let { prefs.saveGeminiKey(it) }
        // Where the outside hosts are; runs and tests point them at the stand-ins in stubs/.
        intent.getStringExtra("gemini_url")?.takeUnless { it.isBlank() }?.let { GeminiAssistant.baseUrl = it.trim() }
        intent.getStringExtra("groq_url")?.takeUnless { it.isBlank() }?.let { PcApi.groqUrl = it.trim() }
        intent.getStringExtra("eleven_url")?.takeUnless { it.isBlank() }?.let { PcApi.elevenUrl = it.trim() }
        intent.getStringExtra("wiz_broadcast")?.takeUnless { it.isBlank() }?.let { DeviceControl.broadcastAddress = it.trim() }
        intent.getStringExtra("youtube_url")?.takeUnless { it.isBlank() }?.let { AssistantTools.youtubeBaseUrl = it.trim() }
        intent.getStringExtra("name")?.takeUnless { it.isBlank() }?.let { prefs.saveName(it) }
        val lang = intent.getStringExtra("lang")
        // Any lang extra, even a blank one, is saved. "hi" maps recognition to "hi-IN", and every
        // other value maps it to "en-IN".
        if (lang != null) {
            prefs.saveReplyLang(lang)
            prefs.putString("stt_lang", if (lang == "hi") "hi-IN" else "en-IN")
        }
        // A true setup_done also accepts the terms. A false or absent extra never clears either
        // flag.
        if (intent.getBooleanExtra("setup_done", false)) {
            prefs.putBoolean("terms_ok", true)
            prefs.putBoolean("setup_done", true)
        }
        // The key is handled on worker. The "say" text follows after 1500 ms, so the page has time
        // to load first.
        intent.getStringExtra("licence_key")?.takeUnless { it.isBlank() }?.let { worker.execute(HudTextTask(this, it, 5)) }
        intent.getStringExtra("say")?.takeUnless { it.isBlank() }?.let { main.postDelayed(HudTextTask(this, it, 6), 1500L) }
        val pcHud = intent.getStringExtra("pc_hud")
        // "1" or "true" turns pc_hud on; any other value that is present turns it off.
        if (pcHud != null) prefs.putBoolean("pc_hud", pcHud == "1" || pcHud == "true")
        // Live start and the "live_say" text (600 ms later) are posted to main, after onCreate has
        // finished building the session.
        if (intent.getBooleanExtra("live_start", false)) main.post(HudTask(this, 5))
        intent.getStringExtra("live_say")?.takeUnless { it.isBlank() }?.let { main.postDelayed(HudTextTask(this, it, 7), 600L) }
    }

    /**
     * The object the page calls as window.Android. Its methods run on a WebView background thread,
     * which is why most of them post to main or hand work to an executor.
     */
    inner class Api {
        @JavascriptInterface fun activate(key: String) { worker.execute(HudTextTask(this@HudActivity, key, 12)) }

        /**
         * Up to three requests run at once on fanout. A thrown exception becomes a 500 JSON reply,
         * with the log line cut to 120 characters and the page message to 100. An id of 0 or less
         * gets no resolve call.
         */
        @JavascriptInterface fun apiAsync(id: Int, method: String, path: String, body: String, measure: Boolean) {
            fanout.execute {
                val response: ActionMessage = try {
                    pcApi.routeRequest(method, path, body, measure)
                } catch (e: Exception) {
                    BridgeService.log("api $path: " + (e.message ?: e.toString()).take(120))
                    val msg = JSONObject().put("ok", false)
                        .put("msg", "Something went wrong: " + (e.message ?: "").take(100)).toString()
                    ActionMessage(500, "json", msg, emptyMap())
                }
                if (id > 0) {
                    runJs("__rbt.resolve($id, ${response.status}, ${jsonQuote(response.type)}, ${jsonQuote(response.body)}, ${jsonQuote(JSONObject(response.headers).toString())})")
                }
            }
        }

        @JavascriptInterface fun buy(plan: String) { main.post(HudTextTask(this@HudActivity, plan, 10)) }

        @JavascriptInterface fun liveAudio(b64: String) {
            try {
                live
                Base64.decode(b64, Base64.DEFAULT)
            } catch (e: Exception) {}
        }

        @JavascriptInterface fun liveSend(json: String) { main.post(HudTextTask(this@HudActivity, json, 13)) }

        /** The last relay log lines. */
        @JavascriptInterface fun log(): String = synchronized(BridgeService.logLines) {
            BridgeService.logLines.takeLast(30).joinToString("\n")
        }

        /**
         * The same mic button toggles: stopListening lets the recognizer deliver what it already
         * heard, while a new tap calls startVoiceInput.
         */
        @JavascriptInterface fun mic() { main.post {
            // A second tap ends the current listening turn.
            if (voice.listening) {
                try { voice.recognizer?.stopListening() } catch (e: Exception) {}
            } else {
                startVoiceInput()
            }
        } }

        @JavascriptInterface fun openAccessibility() { main.post {
            try { startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS")) } catch (e: Exception) {}
        } }

        @JavascriptInterface fun openAppSettings() { main.post {
            try { startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:$packageName"))) } catch (e: Exception) {}
        } }

        /**
         * If the direct exemption prompt cannot be opened, the general battery optimisation list
         * is tried instead.
         */
        @JavascriptInterface fun openBattery() { main.post {
            try {
                startActivity(Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:$packageName")))
            } catch (e: Exception) {
                try { startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) } catch (e2: Exception) {}
            }
        } }

        @JavascriptInterface fun openOverlay() { main.post { try { startActivity(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:$packageName"))) } catch (e: Exception) {} } }

        @JavascriptInterface fun openPcLink() { main.post { startActivity(Intent(this@HudActivity, MainActivity::class.java)) } }

        @JavascriptInterface fun openUrl(url: String) { main.post(HudTextTask(this@HudActivity, url, 9)) }

        @JavascriptInterface fun playTheme() { main.post { playThemeSound(false) } }

        /**
         * Refreshes both the licence status and the pack on worker, then sends the status to the
         * classic page.
         */
        @JavascriptInterface fun refreshLicence() { worker.execute {
            val status = LicenceConfig.refresh(this@HudActivity, prefs)
            LicenceManager.refreshPack(this@HudActivity, prefs, true)
            runJs("hud.onLicence(${status.toJson()})")
        } }

        /**
         * Requested under code 12, which onRequestPermissionsResult treats as a plain state
         * refresh. POST_NOTIFICATIONS is only asked for on API 33 and above.
         */
        @JavascriptInterface fun requestPerms() { main.post {
            val want = mutableListOf(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            )
            if (Build.VERSION.SDK_INT >= 33) want += Manifest.permission.POST_NOTIFICATIONS
            want += Manifest.permission.ANSWER_PHONE_CALLS
            requestPermissions(want.toTypedArray(), 12)
        } }

        /**
         * Only the keys present in the object change. A blank model is ignored, and "reset" clears
         * the conversation history.
         */
        @JavascriptInterface fun save(json: String) {
            try {
                val o = JSONObject(json)
                if (o.has("geminiKey")) prefs.saveGeminiKey(o.optString("geminiKey"))
                if (o.has("model") && !o.optString("model").isBlank()) prefs.putString("gemini_model", o.optString("model").trim())
                if (o.has("name")) prefs.saveName(o.optString("name"))
                if (o.has("replyLang")) {
                    prefs.saveReplyLang(o.optString("replyLang"))
                    // The recognition language follows the reply language just as in
                    // handleIntentExtras. The live voice objects are then updated on main.
                    prefs.putString("stt_lang", if (prefs.replyLang() == "hi") "hi-IN" else "en-IN")
                    main.post {
                        voice.languageCode = prefs.replyLang()
                        if (voice.ttsReady) voice.applyVoiceSettings()
                        voice.speechLocale = prefs.getString("stt_lang", "en-IN")
                    }
                }
                if (o.has("handsFree")) prefs.putBoolean("hands_free", o.optBoolean("handsFree"))
                if (o.has("themeOn")) prefs.putBoolean("theme_on", o.optBoolean("themeOn"))
                if (o.has("termsOk")) prefs.putBoolean("terms_ok", o.optBoolean("termsOk"))
                if (o.has("setupDone")) {
                    prefs.putBoolean("setup_done", o.optBoolean("setupDone"))
                    // Finishing setup with the theme on starts playback through this Api's own
                    // playTheme, which posts once more to main.
                    if (prefs.sharedPrefs.getBoolean("setup_done", false) && prefs.sharedPrefs.getBoolean("theme_on", true)) main.post { playTheme() }
                }
                if (o.has("reset")) brain.history.clear()
            } catch (e: Exception) {}
            // The page gets fresh state even when parsing failed part-way, so any fields saved
            // before the error still show.
            runJs("hud.onState(JSON.parse(" + jsonQuote(statusJson().toString()) + "))")
        }

        @JavascriptInterface fun send(text: String) { main.post(HudTextTask(this@HudActivity, text, 11)) }

        @JavascriptInterface fun state(): String = statusJson().toString()

        /**
         * Unlike mic, cancel throws away what was heard, and the page returns to ready.
         */
        @JavascriptInterface fun stopMic() { main.post {
            // Stop listening without processing what was heard.
            voice.listening = false
            try { voice.recognizer?.cancel() } catch (e: Exception) {}
            runJs("hud.onState('ready')")
        } }

        /**
         * Clearing resumeHandsFree first cancels a pending hands-free reopen even when nothing is
         * being spoken.
         */
        @JavascriptInterface fun stopSpeaking() { main.post {
            resumeHandsFree = false
            if (!voice.speaking) return@post
            try { voice.tts?.stop() } catch (e: Exception) {}
            voice.speaking = false
            voice.hud.onSpeakingDone()
        } }

        @JavascriptInterface fun stopTheme() { main.post { stopThemeSound() } }

        /**
         * Runs on worker. A blank key gives a prompt without any request. A RequestException's
         * message is shown as is, and any other failure is prefixed with "Failed: ".
         */
        @JavascriptInterface fun testKey() { worker.execute {
            val message = if (brain.settings.geminiKey().isBlank()) {
                "Enter the key first."
            } else {
                try {
                    if (!brain.generateText("Reply with the single word OK.", false, 10).isBlank()) {
                        "Key works. Gemini answered."
                    } else {
                        "Gemini answered nothing. Try again."
                    }
                } catch (e: RequestException) {
                    e.message ?: "Failed"
                } catch (e: Exception) {
                    "Failed: " + e.message
                }
            }
            runJs("hud.onKeyTest(" + jsonQuote(message) + ")")
        } }

        /**
         * Applies the new volume to the current player at once; a player created later picks it up
         * through themeVolume.
         */
        @JavascriptInterface fun themeDuck(duck: Boolean) { main.post {
            themeDucked = duck
            val mp = player
            if (mp != null) {
                val volume = themeVolume()
                try { mp.setVolume(volume, volume) } catch (e: Exception) {}
            }
        } }

        @JavascriptInterface fun themeIntroDone() { main.post {
            // Only the non-looping intro fades, over 4000 ms; a looping theme keeps playing.
            if (!themeLooping) fadeOutTheme(this@HudActivity, 4000L)
        } }

        @JavascriptInterface fun themeLooping(): Boolean = player != null && this@HudActivity.themeLooping

        @JavascriptInterface fun themePlay(loop: Boolean) { main.post { playThemeSound(loop) } }

        @JavascriptInterface fun themePlaying(): Boolean = player != null

        @JavascriptInterface fun themeSetLoop(loop: Boolean) { main.post {
            themeLooping = loop
            player?.isLooping = loop
        } }

        @JavascriptInterface fun themeStop(ms: Int) { main.post {
            // The page's duration is clamped, so 50 becomes 100 ms and 10000 becomes 6000 ms.
            fadeOutTheme(this@HudActivity, ms.toLong().coerceIn(100L, 6000L))
        } }

        @JavascriptInterface fun themeStopLoop() { main.post {
            // Only a looping theme is faded, over 1500 ms.
            if (themeLooping) fadeOutTheme(this@HudActivity, 1500L)
        } }

        @JavascriptInterface fun toastMsg(s: String) { main.post(HudTextTask(this@HudActivity, s, 3)) }
    }

    companion object {
        @JvmStatic
        fun jsonQuote(s: String?): String = JSONObject.quote(s)

        /** Fades the theme out in 12 steps over [durationMs]. */
        fun fadeOutTheme(activity: HudActivity, durationMs: Long) {
            val mp = activity.player ?: return
            val token = ++activity.themeToken
            val startVolume = activity.themeVolume()
            for (step in 1..12) {
                activity.main.postDelayed(ThemeFadeStep(token, activity, mp, startVolume, step), step * durationMs / 12)
            }
        }
    }
}
