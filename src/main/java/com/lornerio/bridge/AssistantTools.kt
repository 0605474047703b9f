package com.lornerio.bridge

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.util.DisplayMetrics
import android.view.KeyEvent
import org.json.JSONArray
import org.json.JSONObject
import settings.Prefs
import java.util.Locale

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
    var lastResult: List<String> = emptyList()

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
        aliases.firstOrNull { it.packageName == query }?.packages
            ?.firstOrNull { pkg -> runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess }
            ?.let { return it }
        val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        val labelled = apps.map { Pair(it.loadLabel(pm).toString().lowercase(Locale.ROOT), it.activityInfo.packageName) }
        return (labelled.firstOrNull { it.first == query } ?: labelled.firstOrNull { it.first.contains(query) })?.second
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

    /** Added to the system prompt when he chose Hinglish replies; empty otherwise. */
    fun languageHint(): String =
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

    /** The function declarations sent to the model. */
    fun buildToolSpecs(): JSONArray = TODO("[tools]")

    fun thinkLong(prompt: String, maxTokens: Int): String = TODO("[tools]")

    fun answerWebQuestion(question: String): String = TODO("[tools]")

    fun saveNote(title: String, body: String): String = TODO("[tools]")

    /** The number for a name or number: (number or null, the name to say, why there is none). */
    fun resolveContactNumber(who: String): Triple<String?, String, String?> = TODO("[tools]")

    /** Contacts matching [name], each {"name", "phone"}. */
    fun findContacts(name: String): List<JSONObject> = TODO("[tools]")

    fun placeCall(number: String, label: String): String = TODO("[tools]")

    /** Sends an SMS. */
    fun runCallTask(number: String, text: String): String = TODO("[tools]")

    fun searchYoutubeVideos(query: String, max: Int): List<YoutubeVideo> = TODO("[tools]")

    fun playYoutubeVideo(query: String, orBest: Boolean): String = TODO("[tools]")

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
        val line = app.assistant.ToolResultMapper(16)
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
        val boxFinder = app.assistant.ToolResultMapper(6)
        val buttonFinder = app.assistant.ToolResultMapper(18)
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
        val line = app.assistant.ToolResultMapper(16)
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
    fun runTask(text: String): String {
        val service = accessibilityService() ?: return accessibilityOffMessage
        bringTargetToFront()
        return sendInOpenChat(service, text) ?: "Sent."
    }

    /** Sends a WhatsApp message. */
    fun runServiceTask(to: String, message: String): String = sendWhatsAppViaUi(to, message) ?: "Sent on WhatsApp to $to."

    companion object {
        /** Words that answer no to a pending action. */
        @JvmField
        val negativeWords: Set<String> = setOf(
            "no", "nope", "nah", "nahi", "nahin", "nai", "na", "mat", "cancel", "stop", "ruko", "rehne",
            "don't", "dont", "नहीं", "नही", "मत", "रुको", "रहने",
        )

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
        fun combineAppResults(pct: Int?, rgb: IntArray?, temp: Int?, targets: ArrayList<JSONObject>, action: String): String =
            targets.joinToString(" ") { dev ->
                val name = dev.optString("name")
                val err = DeviceControl.setDeviceState(dev, action, pct, rgb, temp)
                if (err == null) DeviceControl.describeAction(action, name, pct, rgb != null)
                else "I could not reach the $name, sir -- $err."
            }
    }
}
