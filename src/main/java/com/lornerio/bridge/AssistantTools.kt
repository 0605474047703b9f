package com.lornerio.bridge

import android.Manifest
import android.app.ActivityManager
import android.app.SearchManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.AlarmClock
import android.provider.ContactsContract
import android.provider.MediaStore
import android.telephony.SmsManager
import android.util.DisplayMetrics
import android.view.KeyEvent
import app.assistant.MappingSequence
import app.assistant.ToolResultMapper
import app.assistant.TransformSequence
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import settings.Prefs
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * The phone side of the assistant: the tool registry, the action waiting for confirmation, the
 * model hooks, and the helpers the tool handlers share (intents, apps, the screen service).
 */
class AssistantTools(@JvmField val context: Context, @JvmField val prefs: Prefs) {

    /** Every tool the model may call. */
    @JvmField
    val tools = ArrayList<ToolEntry>()

    /** The action waiting for his yes or no, with the line that describes it. */
    @JvmField
    @Volatile
    var pendingAction: Pair<String, () -> String>? = null

    /** When [pendingAction] was stored, in epoch millis. */
    @JvmField
    @Volatile
    var pendingSince = 0L

    @JvmField
    @Volatile
    var lastSpoken = ""

    @JvmField
    @Volatile
    var lastHeard = ""

    @JvmField
    @Volatile
    var lastSaid = ""

    /** The YouTube results of the last list, when the search API gave them. */
    @JvmField
    var pendingChoice: List<YoutubeVideo> = emptyList()

    /** The query of the last YouTube list. */
    @JvmField
    var lastSearch = ""

    /** The titles of the last YouTube list, in the order they were read out. */
    @JvmField
    var lastTitles: List<String> = emptyList()

    /** Told the reply language mode ("en", "hi" or "hinglish") when the set-language tool runs. */
    @JvmField
    var onLanguageChange: ((String) -> Unit)? = null

    // The model hooks, set by the HUD.
    lateinit var think: (String) -> String
    lateinit var thinkWeb: (String) -> String
    lateinit var thinkImage: (String, String) -> String
    lateinit var thinkChat: (String) -> String
    lateinit var thinkSteps: (String) -> String

    @JvmField
    val accessibilityOffMessage =
        "The accessibility service is off. Turn on Lornerio under Settings, Accessibility, then ask again."

    /** Light colours by spoken name; the first one found in the request wins. */
    @JvmField
    val colorNames: Map<String, IntArray> = linkedMapOf(
        "red" to intArrayOf(255, 0, 0), "laal" to intArrayOf(255, 0, 0), "lal" to intArrayOf(255, 0, 0),
        "green" to intArrayOf(0, 255, 0), "hara" to intArrayOf(0, 255, 0), "hari" to intArrayOf(0, 255, 0),
        "blue" to intArrayOf(0, 0, 255), "neela" to intArrayOf(0, 0, 255), "neeli" to intArrayOf(0, 0, 255),
        "yellow" to intArrayOf(255, 200, 0), "peela" to intArrayOf(255, 200, 0), "peeli" to intArrayOf(255, 200, 0),
        "orange" to intArrayOf(255, 100, 0), "narangi" to intArrayOf(255, 100, 0),
        "purple" to intArrayOf(150, 0, 255), "baingani" to intArrayOf(150, 0, 255),
        "pink" to intArrayOf(255, 50, 150), "gulabi" to intArrayOf(255, 50, 150),
        "cyan" to intArrayOf(0, 255, 255),
    )

    /** Spoken app names and their packages, best first. */
    @JvmField
    val aliases: List<Alias> = listOf(
        Alias("whatsapp", listOf("com.whatsapp", "com.whatsapp.w4b")),
        Alias("youtube", listOf("com.google.android.youtube")),
        Alias("youtube music", listOf("com.google.android.apps.youtube.music")),
        Alias("instagram", listOf("com.instagram.android")),
        Alias("facebook", listOf("com.facebook.katana", "com.facebook.lite")),
        Alias("telegram", listOf("org.telegram.messenger")),
        Alias("chrome", listOf("com.android.chrome")),
        Alias("gmail", listOf("com.google.android.gm")),
        Alias("maps", listOf("com.google.android.apps.maps")),
        Alias("camera", listOf("com.android.camera", "com.google.android.GoogleCamera", "com.sec.android.app.camera", "com.android.camera2")),
        Alias("settings", listOf("com.android.settings")),
        Alias("play store", listOf("com.android.vending")),
        Alias("phone", listOf("com.google.android.dialer", "com.android.dialer", "com.samsung.android.dialer")),
        Alias("messages", listOf("com.google.android.apps.messaging", "com.android.mms", "com.samsung.android.messaging")),
        Alias("contacts", listOf("com.google.android.contacts", "com.android.contacts", "com.samsung.android.app.contacts")),
        Alias("clock", listOf("com.google.android.deskclock", "com.android.deskclock", "com.sec.android.app.clockpackage")),
        Alias("calculator", listOf("com.google.android.calculator", "com.android.calculator2", "com.sec.android.app.popupcalculator")),
        Alias("photos", listOf("com.google.android.apps.photos")),
        Alias("spotify", listOf("com.spotify.music")),
        Alias("jiosaavn", listOf("com.jio.media.jiobeats")),
        Alias("swiggy", listOf("in.swiggy.android")),
        Alias("zomato", listOf("com.application.zomato")),
        Alias("uber", listOf("com.ubercab")),
        Alias("ola", listOf("com.olacabs.customer")),
        Alias("paytm", listOf("net.one97.paytm")),
        Alias("phonepe", listOf("com.phonepe.app")),
        Alias("gpay", listOf("com.google.android.apps.nbu.paisa.user")),
        Alias("amazon", listOf("in.amazon.mShop.android.shopping", "com.amazon.mShop.android.shopping")),
        Alias("flipkart", listOf("com.flipkart.android")),
        Alias("netflix", listOf("com.netflix.mediaclient")),
        Alias("hotstar", listOf("in.startv.hotstar")),
        Alias("snapchat", listOf("com.snapchat.android")),
        Alias("twitter", listOf("com.twitter.android")),
    )

    /** One YouTube search result. */
    class YoutubeVideo(val id: String, val title: String)

    fun hasPermission(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Starts an activity from any context; false when nothing can handle the intent. */
    fun startIntentSafely(intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        false
    }

    /** Opens [url], in the app [pkg] when given. */
    fun openUri(url: String, pkg: String?): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (pkg != null) intent.setPackage(pkg)
        return startIntentSafely(intent)
    }

    fun goHome(): Boolean = startIntentSafely(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))

    /** Sends one press (down and up) of a media key to the app playing media. */
    fun dispatchMediaKey(keyCode: Int) {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /**
     * The installed package for a spoken app name: a known alias first, then the launcher apps
     * whose label equals the name, then those whose label contains it. Null when none fits.
     */
    fun findInstalledPackage(name: String): String? {
        val query = name.trim().lowercase(Locale.ROOT)
        if (query.isBlank()) return null
        val pm = context.packageManager
        aliases.firstOrNull { it.name == query }?.packages
            ?.firstOrNull { pkg -> runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess }
            ?.let { return it }
        val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        val labelled = apps.map { Pair(it.loadLabel(pm).toString().lowercase(Locale.ROOT), it.activityInfo.packageName) }
        val label = ToolResultMapper(12)
        return (labelled.firstOrNull { label.invoke(it) == query } ?: labelled.firstOrNull { (label.invoke(it) as CharSequence).contains(query) })?.second
    }

    fun findWhatsAppPackage(): String? = findInstalledPackage("whatsapp")

    /** The app's name as the launcher shows it; the package itself when it has none. */
    fun appLabel(pkg: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (e: Exception) {
        pkg
    }

    /** Launches an app by its spoken name; the reply starts with "Opened" on success. */
    fun openApp(name: String): String {
        if (name.isBlank()) return "Which app?"
        val pkg = findInstalledPackage(name) ?: return "'$name' is not installed."
        val launch = context.packageManager.getLaunchIntentForPackage(pkg)
        return if (launch != null && startIntentSafely(launch)) "Opened ${appLabel(pkg)}." else "Could not open ${appLabel(pkg)}."
    }

    /**
     * Stores an action to run once he says yes, and gives the reply that asks for it. A "NOT DONE
     * YET" reply is what the Live session and the system prompt wait on.
     */
    fun rememberPendingAction(description: String, action: () -> String): String {
        pendingAction = Pair(description, action)
        pendingSince = System.currentTimeMillis()
        return "NOT DONE YET -- waiting for his yes or no: $description"
    }

    /** Added to the system prompt: the plan pack's prompt, and the Hinglish line when he chose Hinglish replies. */
    fun languageHint(): String =
        (entitlements().third as String?).orEmpty().let { if (it.isBlank()) "" else " $it" } +
            if (prefs.replyLang() == "hinglish") " LANGUAGE: he chose Hinglish -- reply in Hindi written in Latin letters, mixed with English as he speaks." else ""

    fun displayMetrics(): DisplayMetrics = context.resources.displayMetrics

    /** Swipes across the middle of the screen; "down" shows what is below, so the finger moves up. */
    fun swipeScreen(direction: String): Boolean {
        val service = accessibilityService() ?: return false
        val metrics = displayMetrics()
        val cx = metrics.widthPixels / 2
        val cy = metrics.heightPixels / 2
        val dx = metrics.widthPixels / 3
        val dy = metrics.heightPixels / 3
        val result = when (direction) {
            "down" -> service.swipe(cx, cy + dy, cx, cy - dy, 350L)
            "up" -> service.swipe(cx, cy - dy, cx, cy + dy, 350L)
            "right" -> service.swipe(cx + dx, cy, cx - dx, cy, 350L)
            "left" -> service.swipe(cx - dx, cy, cx + dx, cy, 350L)
            else -> return false
        }
        return !result.has("error")
    }

    fun openYoutubeVideo(video: YoutubeVideo): Boolean =
        openUri("https://www.youtube.com/watch?v=" + Uri.encode(video.id), "com.google.android.youtube")

    /**
     * The function declarations sent to the model, shaped by the plan: the pack's tool filter
     * (tools that skip the plan gate are always declared) and its descriptions.
     */
    fun buildToolSpecs(): JSONArray {
        val plan = entitlements()
        @Suppress("UNCHECKED_CAST") val allowed = plan.first as (Any?) -> Any?
        @Suppress("UNCHECKED_CAST") val described = plan.second as (Any?) -> Any?
        val specs = JSONArray()
        for (tool in tools) {
            if (!tool.ungated && allowed(tool.name) != true) continue
            val description = (described(tool.name) as String?)?.takeUnless { it.isBlank() } ?: tool.description
            val spec = JSONObject().put("name", tool.name).put("description", description)
            if (tool.parameters.length() > 0) spec.put("parameters", tool.parameters)
            specs.put(spec)
        }
        return specs
    }

    /** What the plan allows now: (tool filter, pack descriptions, pack prompt). */
    private fun entitlements(): Triple<*, *, *> = LicenceManager.entitlements(context as HudActivity, prefs)

    /** One long answer without tools, of at most [maxTokens]. */
    fun thinkLong(prompt: String, maxTokens: Int): String = (context as HudActivity).brain.generateText(prompt, false, maxTokens)

    /** A short spoken answer from a web search. */
    fun answerWebQuestion(question: String): String = thinkWeb(
        "Search the web and answer in two or three short spoken sentences, with the real current figures " +
            "and no links or markdown: $question",
    ).trim()

    private fun webAnswer(args: JSONObject): String {
        val question = optTrimmedString("question", args)
        if (question.isBlank()) return "What should I look up?"
        return answerWebQuestion(question).ifBlank { "I could not find that right now." }
    }

    /** Saves a text note under Documents/Lornerio; the reply says where. */
    fun saveNote(title: String, body: String): String {
        if (body.isBlank()) return "What should the note say?"
        val name = title.replace(Regex("[^\\p{L}\\p{N} _-]"), "").trim().ifBlank { "Note" }.take(60)
        return try {
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.txt")
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Documents/Lornerio")
                val uri = context.contentResolver.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), values)
                    ?: return "Could not save the note."
                context.contentResolver.openOutputStream(uri)?.use { it.write(body.toByteArray()) }
                "Saved the note '$name' in Documents/Lornerio."
            } else {
                File(context.getExternalFilesDir(null), "$name.txt").writeText(body)
                "Saved the note '$name'."
            }
        } catch (e: Exception) {
            "Could not save the note: ${e.message}"
        }
    }

    /**
     * The number for a name or number: (number or null, the name to say, why there is none). A
     * spoken number is its own label; a name must fit one contact number, else the reply asks.
     */
    fun resolveContactNumber(who: String): Triple<String?, String, String?> {
        val wanted = who.trim()
        if (wanted.isBlank()) return Triple(null, "", "Whom? Say a name or a number.")
        if (wanted.count { it.isDigit() } >= 3 && wanted.all { it.isDigit() || it in "+-() " }) {
            val number = wanted.filter { it.isDigit() || it == '+' }
            return Triple(number, number, null)
        }
        if (!hasPermission(Manifest.permission.READ_CONTACTS)) return Triple(null, wanted, "Contacts permission is not granted.")
        val found = findContacts(wanted)
        if (found.isEmpty()) return Triple(null, wanted, "No contact named '$wanted'.")
        val pick = found.filter { it.optString("name").equals(wanted, ignoreCase = true) }.ifEmpty { found }
        if (pick.map { it.optString("phone").filter(Char::isDigit).takeLast(10) }.distinct().size == 1) {
            return Triple(pick[0].optString("phone"), pick[0].optString("name"), null)
        }
        val names = pick.take(5).joinToString("; ") {
            ToolResultMapper(8).invoke(Pair(it.optString("name"), it.optString("phone"))) as String
        }
        return Triple(null, wanted, "Several contacts match '$wanted': $names. Which one?")
    }

    /** Contacts whose name holds every word of [name], each {"name", "phone"}, exact names first. */
    fun findContacts(name: String): List<JSONObject> {
        val words = lowerWords(name, spaces)
        if (words.isEmpty()) return emptyList()
        val found = LinkedHashMap<String, JSONObject>()
        val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
        context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val contact = c.getString(0) ?: continue
                val phone = c.getString(1) ?: continue
                val lc = contact.lowercase(Locale.ROOT)
                if (words.all { lc.contains(it) }) {
                    found.getOrPut(lc + "|" + phone.filter(Char::isDigit).takeLast(10)) {
                        JSONObject().put("name", contact).put("phone", phone)
                    }
                }
            }
        }
        return found.values.sortedBy { if (it.optString("name").equals(name.trim(), ignoreCase = true)) 0 else 1 }
    }

    /** Calls [number] when the phone permission is granted, else opens the dialler with it. */
    fun placeCall(number: String, label: String): String {
        val uri = Uri.parse("tel:" + Uri.encode(number))
        return when {
            hasPermission(Manifest.permission.CALL_PHONE) && startIntentSafely(Intent(Intent.ACTION_CALL, uri)) -> "Calling $label."
            startIntentSafely(Intent(Intent.ACTION_DIAL, uri)) -> "The dialler is open for $label; tap call."
            else -> "Could not place the call."
        }
    }

    /** Sends an SMS. */
    fun sendSms(number: String, text: String): String {
        if (!hasPermission(Manifest.permission.SEND_SMS)) return "SMS permission is not granted."
        return try {
            @Suppress("DEPRECATION") val sms = SmsManager.getDefault()
            // One SMS holds 160 plain or 70 other characters; longer texts go in parts.
            if (text.length <= 70 || (text.length <= 160 && text.all { it.code < 128 })) sms.sendTextMessage(number, null, text, null, null)
            else sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null)
            "Sent the SMS to $number."
        } catch (e: Exception) {
            "Could not send the SMS: ${e.message}"
        }
    }

    /** Up to [max] videos from the YouTube results page for [query]; empty when it cannot be read. */
    fun searchYoutubeVideos(query: String, max: Int): List<YoutubeVideo> = try {
        val request = Request.Builder().url(youtubeBaseUrl + "/results?search_query=" + Uri.encode(query))
            .header("Accept-Language", "en").build()
        val page = http.newCall(request).execute().use { it.body?.string() ?: "" }
        Regex("\"videoRenderer\":\\{\"videoId\":\"([\\w-]{11})\".*?\"title\":\\{\"runs\":\\[\\{\"text\":\"((?:[^\"\\\\]|\\\\.)*)\"")
            .findAll(page)
            .map { YoutubeVideo(it.groupValues[1], JSONObject("{\"t\":\"" + it.groupValues[2] + "\"}").getString("t")) }
            .distinctBy { it.id }.take(max).toList()
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Plays the result whose title holds every word of [query]; with [orBest] the top result when
     * none does. With nothing to play, the results page opens in YouTube.
     */
    fun playYoutubeVideo(query: String, orBest: Boolean): String {
        if (query.isBlank()) return "Which song or video?"
        val results = searchYoutubeVideos(query, 5)
        val words = lowerWords(query, spaces)
        val pick = results.firstOrNull { v -> words.all { v.title.lowercase(Locale.ROOT).contains(it) } }
            ?: if (orBest) results.firstOrNull() else null
        if (pick != null && openYoutubeVideo(pick)) return "Playing on YouTube: ${pick.title}."
        return if (openUri("https://www.youtube.com/results?search_query=" + Uri.encode(query), "com.google.android.youtube")) {
            "YouTube results for '$query' are open."
        } else {
            "Could not open YouTube."
        }
    }

    /** Sets a clock timer; "minutes" may come as a string. */
    fun setTimer(args: JSONObject): String {
        val minutes = minutesArg(args)
        if (minutes == null || minutes <= 0) return "For how many minutes?"
        val timer = Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_LENGTH, (minutes * 60).roundToInt())
            .putExtra(AlarmClock.EXTRA_MESSAGE, "Lornerio").putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        val shown = minutes.toString().removeSuffix(".0")
        return if (startIntentSafely(timer)) "Timer set for $shown minute${if (minutes == 1.0) "" else "s"}." else "No clock app could set the timer."
    }

    /** The "minutes" argument as the number written in it ("1.5" is 1.5), null when it holds none. */
    private fun minutesArg(args: JSONObject): Double? =
        Regex("\\d+(\\.\\d+)?").find(optTrimmedString("minutes", args))?.value?.toDouble()

    /** Closes an app by name, or the one in front: home, then its background process. */
    fun closeApp(args: JSONObject): String {
        val name = optTrimmedString("app", args)
        val pkg = if (name.isBlank()) frontPackageName().ifBlank { null } else findInstalledPackage(name)
        pkg ?: return if (name.isBlank()) "Which app should I close?" else "'$name' is not installed."
        goHome()
        try {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).killBackgroundProcesses(pkg)
        } catch (e: Exception) {
        }
        return "Closed ${appLabel(pkg)}."
    }

    /** Opens a site or address in Lornerio's browser, where the site tools act on it. */
    fun openWebsite(args: JSONObject): String {
        val site = optTrimmedString("url", args)
        if (site.isBlank()) return "Which website?"
        val url = if (Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(site)) site
        else "https://" + site.replace(" ", "") + if (site.contains('.')) "" else ".com"
        val hud = context as? HudActivity ?: return if (openUri(url, null)) "Opened $url." else "Could not open $url."
        hud.main.post(HudTextTask(hud, url, 0))
        return "Opened $url in Lornerio."
    }

    /** Shows a place on the map, or starts driving there when "mode" says navigate. */
    fun showOnMap(args: JSONObject): String {
        val place = optTrimmedString("place", args)
        if (place.isBlank()) return "Which place?"
        val navigate = optTrimmedString("mode", args).lowercase(Locale.ROOT).startsWith("nav")
        val app = if (navigate) "google.navigation:q=${Uri.encode(place)}&mode=d" else "geo:0,0?q=${Uri.encode(place)}"
        if (openUri(app, findInstalledPackage("maps"))) return if (navigate) "Starting navigation to $place." else "Showing $place on the map."
        val web = "https://www.google.com/maps/" + (if (navigate) "dir/?api=1&destination=" else "search/?api=1&query=") + Uri.encode(place)
        return if (openUri(web, null)) "Opened $place in the maps page." else "Could not open maps."
    }

    /** Plays a search in Spotify, JioSaavn or YouTube Music (the one named, else the first installed). */
    fun playMusic(args: JSONObject): String {
        val query = optTrimmedString("query", args)
        val asked = optTrimmedString("app", args).lowercase(Locale.ROOT)
        val apps = listOf("spotify", "jiosaavn", "youtube music")
        val app = apps.firstOrNull { asked.isNotBlank() && (asked.contains(it) || it.contains(asked)) }
            ?: apps.firstOrNull { findInstalledPackage(it) != null }
            ?: return "Install Spotify, JioSaavn or YouTube Music first."
        val pkg = findInstalledPackage(app) ?: return "'$app' is not installed."
        val play = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).setPackage(pkg)
            .putExtra(SearchManager.QUERY, query).putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*")
        return if (query.isNotBlank() && startIntentSafely(play)) "Playing '$query' on ${appLabel(pkg)}." else openApp(app)
    }

    /** The stored reminders, each {"text", "at"}. */
    private fun reminders(): JSONArray = try {
        JSONArray(prefs.getString("reminders", "[]"))
    } catch (e: Exception) {
        JSONArray()
    }

    /** Sets a clock alarm with his words for "minutes" from now or at "time" (HH:MM), and keeps it in the list. */
    fun setReminder(args: JSONObject): String {
        val text = optTrimmedString("text", args)
        if (text.isBlank()) return "What should I remind you about?"
        val at = Calendar.getInstance()
        val time = Regex("(\\d{1,2})[:.](\\d{2})").find(optTrimmedString("time", args))
        val minutes = minutesArg(args)
        if (time != null) {
            at.set(Calendar.HOUR_OF_DAY, time.groupValues[1].toInt() % 24)
            at.set(Calendar.MINUTE, time.groupValues[2].toInt() % 60)
            at.set(Calendar.SECOND, 0)
            if (at.timeInMillis <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_YEAR, 1)
        } else if (minutes != null) {
            at.add(Calendar.SECOND, (minutes * 60).roundToInt())
        } else {
            return "When? Say in how many minutes or at what time."
        }
        val alarm = Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, at.get(Calendar.HOUR_OF_DAY))
            .putExtra(AlarmClock.EXTRA_MINUTES, at.get(Calendar.MINUTE)).putExtra(AlarmClock.EXTRA_MESSAGE, text)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        if (!startIntentSafely(alarm)) return "No clock app could set the reminder."
        val list = reminders().put(JSONObject().put("text", text).put("at", at.timeInMillis))
        prefs.putString("reminders", list.toString())
        return "Reminder set: " + HistoryFormatter(list, 1).invoke(list.length() - 1) + "."
    }

    /** The reminders still ahead, one line each; past ones are dropped from the list. */
    fun listReminders(): String {
        val all = reminders()
        val ahead = JSONArray()
        for (i in 0 until all.length()) {
            val entry = all.optJSONObject(i) ?: continue
            if (entry.optLong("at") > System.currentTimeMillis()) ahead.put(entry)
        }
        prefs.putString("reminders", ahead.toString())
        if (ahead.length() == 0) return "No reminders are set."
        val line = HistoryFormatter(ahead, 0)
        return "Your reminders:\n" + (0 until ahead.length()).joinToString("\n") { line.invoke(it) as String }
    }

    /** Adds one tool; each parameter is "name: description", a name ending in "?" is optional. */
    private fun tool(name: String, description: String, callback: (Any?) -> Any?, vararg params: String, ungated: Boolean = false) {
        val properties = JSONObject()
        val required = JSONArray()
        for (param in params) {
            val key = param.substringBefore(':').trim()
            properties.put(key.removeSuffix("?"), JSONObject().put("type", "STRING").put("description", param.substringAfter(':').trim()))
            if (!key.endsWith("?")) required.put(key)
        }
        val schema = if (properties.length() == 0) JSONObject()
        else JSONObject().put("type", "OBJECT").put("properties", properties).put("required", required)
        tools.add(ToolEntry(name, description, schema, callback, ungated))
    }

    /** Wraps a handler that reads a JSONObject. */
    private fun args(handler: (JSONObject) -> String): (Any?) -> Any? = { handler(it as JSONObject) }

    init {
        val b = { kind: Int -> ToolDispatchB(this, kind) }
        val c = { kind: Int -> ToolDispatchC(this, kind) }
        tool("media_control", "Pause, play, next or previous for whatever is playing ('gaana band karo').", b(0), "action: pause, play, next, previous or stop")
        tool("translate", "Translate text into a language.", b(1), "text: what to translate", "language?: target language, English when blank", ungated = true)
        tool("send_email", "Open the email app with a mail ready to send; he taps Send.", b(2), "to: email address", "subject?: subject", "body?: the mail text")
        tool("log_expense", "Log money he spent.", b(3), "amount: rupees spent", "note?: what it was for")
        tool("expense_summary", "Total of the logged expenses and the recent ones.", b(4), "period?: today, week or month; blank for all")
        tool("book_cab", "Open Uber (default) or Ola to book a ride.", b(5), "destination?: where to go", "service?: uber or ola")
        tool("google_search", "Open Google results for a query in the browser.", b(6), "query: what to search")
        tool("order_food", "Search a dish in Swiggy or Zomato.", b(7), "item: dish or restaurant", "app?: swiggy (default) or zomato")
        tool("check_price", "Current price of a product in India on Amazon and Flipkart.", b(8), "product: product name", ungated = true)
        tool("mobile_recharge", "Open a recharge app (Paytm, PhonePe or Amazon).", b(9))
        tool("phone_mode", "Phone scenes: good night or meeting mode (silent), wake up (sound on).", b(10), "name: good night, meeting mode or wake up")
        tool("phone_call", "Phone call to a contact name or a number.", b(11), "who: contact name exactly as spoken, or a number")
        tool("translate_screen", "Translate the text on the screen.", b(12), "language?: target language, English when blank")
        tool("summarize_chat", "Summarize the chat or group conversation open on screen.", b(13))
        tool("torch", "Flashlight on or off.", b(14), "on: on or off")
        tool("volume", "Media volume.", b(15), "level: up, down, mute, max or a percent")
        tool("open_settings", "Open a settings page (wifi, bluetooth, hotspot, display, sound, battery, location, apps...).", b(16), "section: which settings")
        tool("youtube_options", "DEFAULT for songs and videos: a numbered list of YouTube results to choose from.", b(17), "query: song or video")
        tool("device_info", "Battery, model, Android version, RAM and storage.", b(18))
        tool("open_camera", "Open the camera, the front one for a selfie.", b(19), "camera?: front/selfie or back")
        tool("read_screen", "Read what is on the screen.", b(20))
        tool("send_whatsapp", "Send a WhatsApp message; asks him to confirm first.", b(21), "to: contact name exactly as spoken", "message: only the words to send")
        tool("tap", "Tap something on the screen by its text.", b(22), "what: the text of the thing to tap")
        tool("type_text", "Type into the focused text box on the screen.", b(23), "text: what to type")
        tool("press_key", "Press a key: home, back, enter, recents.", b(24), "key: home, back, enter or recents")
        tool("scroll", "Scroll the screen.", b(25), "direction: up, down, left or right")
        tool("do_on_phone", "Do a multi-step task on the phone screen by reading and tapping.", b(26), "goal: what to get done")
        tool("search_in_app", "Search for something inside an app.", b(27), "query: what to search", "app: which app")
        tool("open_app_and_read", "Open an app and read its first screen.", b(28), "app: app name")
        tool("youtube_pick", "Play an option from the last YouTube list.", b(29), "choice: the number or word he said (pehla, 3, last)")
        tool("read_whatsapp_chat", "Open a WhatsApp chat and read it.", c(0), "name: contact name")
        tool("open_chat", "Open the chat with someone in WhatsApp or another app, without sending.", c(1), "name: contact name", "app?: app, WhatsApp when blank")
        tool("whatsapp_call", "WhatsApp voice or video call.", c(2), "to: contact name", "video?: yes for a video call")
        tool("reply_in_chat", "Reply in the chat open on screen; asks him to confirm first.", c(3), "text: the reply words")
        tool("reply_to_message", "Write a reply to the latest message for him; asks him to confirm first.", c(4), "hint?: what the reply should say")
        tool("read_messages", "Read out his latest messages: notifications, and the chats of WhatsApp, Instagram, Facebook or Telegram web when signed in there.",
            args { NotificationHub.readMessages(this, it) }, "app?: the app, e.g. whatsapp; empty for all")
        tool("reply_message", "Reply to the latest message from a person, with his exact words. Waits for his yes.",
            args { NotificationHub.replyToMessage(this, it) }, "who: the person", "text: his exact words", "app?: the app")
        tool("answer_from_screen", "Answer a question from what the screen shows.", c(5), "question: the question")
        tool("check_in_app", "Search something in an app and say whether it is there.", c(6), "what: what to look for", "app: which app", "question?: his question")
        tool("look_and_do", "Do a task by looking at screenshots of the screen.", c(7), "goal: what to get done")
        tool("youtube_ad_skip", "Skip YouTube ads automatically, on or off.", c(8), "on: on or off")
        tool("save_contact", "Open the new-contact screen filled in.", c(9), "name: contact name", "number: phone number")
        tool("add_to_cart", "Add a product to the cart in a shopping app (never buys).", c(10), "product: product", "site?: app, Amazon when blank")
        tool("youtube_play", "Play a video straight away, only for 'seedha chala do' / 'koi bhi'.", c(11), "query: song or video")
        tool("write_document", "Write notes, an essay or a letter on a topic and save it.", c(12), "topic: topic", "kind?: notes, essay, letter...")
        tool("send_sms", "Send an SMS; asks him to confirm first.", c(13), "to: contact name or number", "message: only the words to send")
        tool("smart_home", "Switch, dim or colour smart lights and switches, open or lock doors, find bulbs.", c(14), "device?: device name, blank for all", "action: on, off, dim, 40%, red, warm, open, lock or find")
        tool("run_routine", "Run a routine he taught, or list them.", c(15), "name?: routine name")
        tool("open_app", "Open an installed app. Known names: " + aliases.joinToString { ToolResultMapper(17).invoke(it) as String } + ".", c(16), "app: app name")
        tool("screen_record", "Start or stop recording the screen.", c(17), "action: start or stop")
        tool("screenshot", "Take a screenshot.", c(18))
        tool("save_note", "Save a note.", c(19), "title?: note title", "text: the note")
        tool("uninstall_app", "Ask Android to uninstall an app.", c(20), "app: app name")
        tool("play_store_search", "Search apps in the Play Store.", c(21), "query: app to find")
        tool("my_location", "Where the phone is now.", c(22))
        tool("next_song", "Next song or video ('agla gaana').", c(23))
        tool("end_call", "End the ongoing call.", c(24))
        tool("set_language", "Reply language: English, Hindi or Hinglish.", c(25), "language: english, hindi or hinglish", ungated = true)
        tool("open_pc_link", "Open the PC link screen.", c(26))
        tool("youtube_search", "Play the YouTube video that matches the query, else show the results.", c(27), "query: song or video")
        tool("find_contact", "Look up a contact's number.", c(28), "name: contact name")
        tool("site_read", "Read the page open in Lornerio's browser.", ToolResultMapper(this, 20))
        tool("site_press", "Press a button or link on the open page.", ToolResultMapper(this, 21), "what: text on the button or link")
        tool("site_type", "Type into a box on the open page.", ToolResultMapper(this, 22), "field?: the box's label", "text: what to type")
        tool("get_time", "The time and date now.", ToolResultMapper(this, 23), ungated = true)
        tool("set_timer", "Set a timer.", args(::setTimer), "minutes: how many minutes")
        tool("close_app", "Close an app, or the one in front when none is named.", args(::closeApp), "app?: app name")
        tool("web_answer", "Anything current (prices, rates, news, weather, scores): answers from a web search.", args(::webAnswer), "question: the question", ungated = true)
        tool("open_website", "Open a website or URL in Lornerio's browser.", args(::openWebsite), "url: site name or address")
        tool("maps", "Show a place on the map, or navigate there.", args(::showOnMap), "place: the place", "mode?: navigate to start driving there, show to just show it")
        tool("play_music", "Play music in Spotify, JioSaavn or YouTube Music.", args(::playMusic), "query?: song, artist or playlist", "app?: spotify, jiosaavn or youtube music")
        tool("set_reminder", "Remind him of something later.", args(::setReminder), "text: what to remind", "minutes?: in how many minutes", "time?: at what time, HH:MM 24-hour")
        tool("list_reminders", "The reminders still ahead.", { listReminders() })
    }

    /** Brings back the app he was using, from behind the HUD. */
    fun bringTargetToFront() {
        val service = accessibilityService() ?: return
        if (frontPackageName() != context.packageName) return
        val launch = service.lastApp.takeIf { it.isNotBlank() }?.let { context.packageManager.getLaunchIntentForPackage(it) }
        // With no app seen yet, Back sends the HUD behind the app under it.
        if (launch == null) service.press("back") else startIntentSafely(launch)
        pause(700)
    }

    /** The screen's elements, one line each, at most [limit]. */
    fun describeScreen(limit: Int): String {
        accessibilityService() ?: return accessibilityOffMessage
        val line = ToolResultMapper(16)
        return readScreenElements().filter { it.visibleText().isNotBlank() || it.editable }
            .take(limit).joinToString("\n") { line.invoke(it) as String }
    }

    fun searchInApp(query: String, app: String): String {
        if (query.isBlank()) return "What should I search for?"
        var opened = ""
        if (app.isNotBlank()) {
            opened = openApp(app)
            if (!opened.startsWith("Opened")) return opened
        }
        val service = accessibilityService() ?: return "$opened $accessibilityOffMessage".trim()
        if (app.isBlank()) bringTargetToFront()
        val where = if (app.isBlank()) "the app" else appLabel(findInstalledPackage(app) ?: app)
        return if (typeInSearch(service, query)) "Searched '$query' in $where." else "I could not find a search box in $where."
    }

    /** Finds the app's search box (through its search button when it is hidden), types [query] and presses enter. */
    private fun typeInSearch(service: ScreenAccessibilityService, query: String): Boolean {
        val boxFinder = ToolResultMapper(6)
        val buttonFinder = ToolResultMapper(18)
        val deadline = System.currentTimeMillis() + 6000
        while (System.currentTimeMillis() < deadline) {
            val elements = readScreenElements()
            val box = boxFinder.invoke(elements) as ScreenElement?
            if (box != null && box.editable) {
                tapElement(box)
                pause(300)
                if (!service.type(query).has("error")) {
                    service.press("enter")
                    return true
                }
            } else {
                (buttonFinder.invoke(elements) as ScreenElement? ?: box)?.let { tapElement(it) }
            }
            pause(700)
        }
        return false
    }

    /** Works toward [goal] on the screen, one step at a time, as the model reads the screen's elements. */
    fun runAgentGoal(goal: String): String {
        if (goal.isBlank()) return "What should I do on the screen?"
        val service = accessibilityService() ?: return accessibilityOffMessage
        bringTargetToFront()
        val line = ToolResultMapper(16)
        val done = ArrayList<String>()
        repeat(10) {
            val elements = readScreenElements()
            val screen = elements.mapIndexed { i, e -> "$i. " + line.invoke(e) }.joinToString("\n")
            val reply = try {
                thinkSteps(
                    "You control an Android phone through its screen elements. Goal: \"$goal\". App in front: ${frontPackageName()}. " +
                        "Steps done: ${done.joinToString("; ").ifBlank { "none" }}.\nScreen elements (index. class y=centre id 'text'):\n$screen\n" +
                        "Reply with ONE JSON object only: {\"action\":\"tap|type|back|scroll|open_app|done|fail\",\"index\":0,\"text\":\"\",\"say\":\"one short line\"}. " +
                        "tap and type name an element by index; type puts text into it; scroll takes up/down as text; open_app takes the app name. " +
                        "'done' when the goal is visibly achieved, 'fail' with the reason if impossible. " +
                        "Never type a PIN, password or OTP and never confirm a payment."
                )
            } catch (e: Exception) {
                return "Could not plan the next step: ${e.message}"
            }
            val act = extractJsonObject(reply) ?: return "I could not decide the next step from the screen."
            val target = elements.getOrNull(act.optInt("index", -1))
            when (act.optString("action")) {
                "tap" -> done.add(if (target != null && tapElement(target)) "tapped '${target.visibleText().take(30)}'" else "tap missed")
                "type" -> {
                    target?.let { tapElement(it) }
                    pause(300)
                    done.add(if (service.type(act.optString("text")).has("error")) "no text box" else "typed '${act.optString("text").take(20)}'")
                }
                "back" -> done.add(if (service.press("back").has("error")) "back refused" else "back")
                "scroll" -> done.add(if (swipeScreen(act.optString("text").lowercase().ifBlank { "down" })) "scrolled" else "scroll refused")
                "open_app" -> done.add(openApp(act.optString("text")))
                "done" -> return act.optString("say").ifBlank { "Done." }
                "fail" -> return "Could not finish: " + act.optString("say").ifBlank { "the screen did not allow it" }
                else -> done.add("waited")
            }
            pause(1200)
        }
        return "I did 10 steps but could not confirm the goal."
    }

    /** Opens the WhatsApp chat with [who], and sends [message] when given; null when done. */
    fun sendWhatsAppViaUi(who: String, message: String?): String? {
        if (who.isBlank()) return "Whose chat?"
        val pkg = findWhatsAppPackage() ?: return "WhatsApp is not installed on this phone."
        val service = accessibilityService()
        val digits = who.filter { it.isDigit() }
        if (digits.length >= 7 && who.all { it.isDigit() || it in "+-() " }) {
            // A number opens its chat straight from WhatsApp's link, with or without the service.
            if (!openUri("https://wa.me/$digits", pkg)) return "Could not open WhatsApp."
        } else {
            service ?: return accessibilityOffMessage
            val launch = context.packageManager.getLaunchIntentForPackage(pkg)
            if (launch == null || !startIntentSafely(launch)) return "Could not open WhatsApp."
            if (!typeInSearch(service, who)) return "I could not find WhatsApp's search box."
            val name = who.trim()
            val hit = waitForElement(4000) { !it.editable && it.visibleText().trim().equals(name, true) }
                ?: waitForElement(1000) { !it.editable && it.visibleText().contains(name, true) }
                ?: return "There is no WhatsApp chat with '$who'."
            if (!tapElement(hit)) return "Could not open the chat with $who."
        }
        if (message == null) return null
        return sendInOpenChat(service ?: return accessibilityOffMessage, message)
    }

    /** Types [text] into the open chat's message box and taps Send; null when sent. */
    private fun sendInOpenChat(service: ScreenAccessibilityService, text: String): String? {
        val box = waitForElement(4000) { it.editable } ?: return "I could not find the message box."
        tapElement(box)
        pause(300)
        if (service.type(text).has("error")) return "The message box did not take the text."
        val send = waitForElement(3000) { it.contentDescription.equals("Send", true) || it.text.equals("Send", true) }
            ?: return "I typed the message but could not find the Send button."
        return if (tapElement(send)) null else "Could not press Send."
    }

    /** The name of the chat open on the screen, "" when none shows. */
    fun findCurrentChatName(): String =
        readScreenElements().firstOrNull { it.viewId.contains("contact_name") }?.visibleText()?.trim() ?: ""

    /** Types [text] into the open chat and sends it. */
    fun replyInOpenChat(text: String): String {
        val service = accessibilityService() ?: return accessibilityOffMessage
        bringTargetToFront()
        return sendInOpenChat(service, text) ?: "Sent."
    }

    /** Sends a WhatsApp message. */
    fun sendWhatsApp(to: String, message: String): String = sendWhatsAppViaUi(to, message) ?: "Sent on WhatsApp to $to."

    companion object {
        /** Where the YouTube results page is read from; tests point it at a local stand-in. */
        @JvmField
        @Volatile
        var youtubeBaseUrl = "https://www.youtube.com"

        @JvmField
        val http: OkHttpClient = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()

        /** Words that answer no to a pending action. */
        @JvmField
        val negativeWords: Set<String> = setOf(
            "no", "nope", "nah", "nahi", "nahin", "nai", "na", "mat", "cancel", "stop", "ruko", "rehne",
            "don't", "dont", "नहीं", "नही", "मत", "रुको", "रहने",
        )

        private val spaces = Regex(" ")

        /**
         * The words of [text] in lower case: the non-blank pieces between the matches of
         * [delimiters], whose ranges a kind 1 MappingSequence walks.
         */
        @JvmStatic
        fun lowerWords(text: String, delimiters: Regex): List<String> {
            val lower = text.lowercase(Locale.ROOT)
            val finder = { input: CharSequence, from: Int -> delimiters.find(input, from)?.let { Pair(it.range.first, it.value.length) } }
            return TransformSequence(MappingSequence(lower, finder)).map { lower.substring(it as IntRange) }.filter { it.isNotBlank() }
        }

        /** The trimmed string argument, "" when it is missing or null. */
        @JvmStatic
        fun optTrimmedString(key: String, json: JSONObject): String =
            if (json.isNull(key)) "" else json.optString(key).trim()

        /** The string argument as given, "" when it is missing or null. */
        @JvmStatic
        fun argString(key: String, args: JSONObject): String =
            if (args.isNull(key)) "" else args.optString(key)

        /** Whole numbers without decimals, others with at most two: 120, 12.5. */
        @JvmStatic
        fun formatNumber(value: Double): String =
            if (value % 1.0 == 0.0) value.toLong().toString()
            else String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')

        /** The first {...} in a model reply, or null when there is none that parses. */
        @JvmStatic
        fun extractJsonObject(text: String): JSONObject? {
            val start = text.indexOf('{')
            val end = text.lastIndexOf('}')
            if (start < 0 || end <= start) return null
            return try {
                JSONObject(text.substring(start, end + 1))
            } catch (e: Exception) {
                null
            }
        }

        /**
         * A page script that types [text] into the visible field whose label holds [field] (else
         * the focused one, or with no field named the first one). It answers "1", "BLOCKED" for
         * password, PIN or OTP boxes, "NOTSET" when the page kept another value, or "NONE:" and
         * the labels of the fields it has.
         */
        @JvmStatic
        fun typeIntoFieldJs(field: String, text: String): String =
            "(function(){try{var f=" + JSONObject.quote(field.lowercase(Locale.ROOT)) + ";var v=" + JSONObject.quote(text) + ";" +
                "var els=[].slice.call(document.querySelectorAll('input,textarea,[contenteditable=true],[contenteditable=\"\"]')).filter(function(e){" +
                "var r=e.getBoundingClientRect();var t=(e.type||'').toLowerCase();" +
                "return r.width>0&&r.height>0&&['hidden','submit','button','checkbox','radio','file','image','reset'].indexOf(t)<0;});" +
                "function name(e){return ((e.getAttribute('aria-label')||e.placeholder||e.name||e.id||e.title||'')+'').trim();}" +
                "var hit=null;" +
                "if(f){for(var i=0;i<els.length;i++){if(name(els[i]).toLowerCase().indexOf(f)>=0){hit=els[i];break;}}}" +
                "if(!hit&&els.indexOf(document.activeElement)>=0)hit=document.activeElement;" +
                "if(!hit&&!f&&els.length)hit=els[0];" +
                "if(!hit)return 'NONE:'+els.map(name).filter(function(n){return n;}).slice(0,8).join(', ');" +
                "if(/password|pin|otp|cvv/.test(((hit.type||'')+' '+name(hit)).toLowerCase()))return 'BLOCKED';" +
                "hit.focus();" +
                "if(hit.isContentEditable){hit.textContent=v;}else{var d=Object.getOwnPropertyDescriptor(Object.getPrototypeOf(hit),'value');" +
                "if(d&&d.set)d.set.call(hit,v);else hit.value=v;}" +
                "hit.dispatchEvent(new Event('input',{bubbles:true}));hit.dispatchEvent(new Event('change',{bubbles:true}));" +
                "return (hit.isContentEditable?hit.textContent:hit.value)===v?'1':'NOTSET';" +
                "}catch(e){return 'NONE:';}})()"

        @JvmStatic
        fun accessibilityService(): ScreenAccessibilityService? = ScreenAccessibilityService.instance

        /** The package of the app in front, "" when the screen service is off. */
        @JvmStatic
        fun frontPackageName(): String =
            accessibilityService()?.rootInActiveWindow?.packageName?.toString() ?: ""

        /** The visible elements of the app in front that show text or can be typed into or tapped. */
        @JvmStatic
        fun readScreenElements(): List<ScreenElement> {
            val out = ArrayList<ScreenElement>()
            val r = android.graphics.Rect()
            accessibilityService()?.findNode { n ->
                val text = n.text?.toString() ?: ""
                val desc = n.contentDescription?.toString() ?: ""
                if (n.isVisibleToUser && (text.isNotBlank() || desc.isNotBlank() || n.isEditable || n.isClickable)) {
                    n.getBoundsInScreen(r)
                    out.add(
                        ScreenElement(
                            text, desc, n.viewIdResourceName ?: "", (n.className ?: "").toString().substringAfterLast('.'),
                            n.hintText?.toString() ?: "", "", "", n.isEditable, n.isClickable, r.left, r.top, r.right, r.bottom,
                        )
                    )
                }
                false
            }
            return out
        }

        /** Clicks the element's node (or the clickable node holding it), else taps its centre. */
        @JvmStatic
        fun tapElement(element: ScreenElement): Boolean {
            val service = accessibilityService() ?: return false
            val r = android.graphics.Rect()
            val node = service.findNode { n ->
                n.getBoundsInScreen(r)
                r.left == element.left && r.top == element.top && r.right == element.right && r.bottom == element.bottom &&
                    ScreenAccessibilityService.label(n) == element.visibleText().trim()
            }
            if (node != null && ScreenAccessibilityService.click(node)) return true
            return !service.tap((element.left + element.right) / 2, element.centerY()).has("error")
        }

        /** A 720 px wide screenshot as base64, and its scale against the real screen. */
        @JvmStatic
        fun captureScreenshot(): Pair<String, Float>? {
            val shot = accessibilityService()?.screenshotB64() ?: return null
            if (shot.has("error")) return null
            val png = android.util.Base64.decode(shot.optString("png_b64"), android.util.Base64.NO_WRAP)
            val full = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.size) ?: return null
            val scale = 720f / full.width
            val small = android.graphics.Bitmap.createScaledBitmap(full, 720, (full.height * scale).toInt().coerceAtLeast(1), true)
            val out = java.io.ByteArrayOutputStream()
            // JPEG, as the image hook sends it to the model.
            small.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out)
            return Pair(android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP), scale)
        }

        @JvmStatic
        fun pause(ms: Long) {
            try {
                Thread.sleep(ms)
            } catch (e: InterruptedException) {
            }
        }

        /** Polls the screen until an element matches, for at most [timeoutMs]. */
        @JvmStatic
        fun waitForElement(timeoutMs: Long, match: (ScreenElement) -> Boolean): ScreenElement? {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                readScreenElements().firstOrNull(match)?.let { return it }
                if (System.currentTimeMillis() >= deadline) return null
                Thread.sleep(250)
            }
        }

        /** Switches every target and joins the spoken results, one sentence per device. */
        @JvmStatic
        fun switchDevices(pct: Int?, rgb: IntArray?, temp: Int?, targets: ArrayList<JSONObject>, action: String): String =
            targets.joinToString(" ") { dev ->
                val name = ToolResultMapper(9).invoke(dev) as String
                val err = DeviceControl.setDeviceState(dev, action, pct, rgb, temp)
                if (err == null) DeviceControl.describeAction(action, name, pct, rgb != null)
                else "I could not reach the $name, sir -- $err."
            }
    }
}
