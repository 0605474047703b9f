/*
 * Turns one tool call from the assistant into a phone action and a short reply string to speak.
 * Each instance is fixed to one tool by caseIndex. invoke casts the argument to a JSONObject,
 * except in the device-info, recharge, chat-summary and screen-read tools, which ignore it. It
 * reads fields with AssistantTools.optTrimmedString and acts through the shared AssistantTools: intents,
 * preferences, language model calls and the accessibility service. Tool 17 and the final else
 * branch work as a pair: listing YouTube results fills assistant.pendingChoice, lastSearch and
 * lastTitles, which the choice handler later reads, so a list must exist before a choice can play.
 * Most failures are caught and turned into a reply rather than thrown.
 */
package com.lornerio.bridge

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import device.DeviceInfo
import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern

/** Handlers for the assistant's tool calls; [caseIndex] selects the tool. */
class ToolDispatchB(private val assistant: AssistantTools, private val caseIndex: Int) : (Any?) -> Any? {

    /**
     * Every branch yields the reply for its tool, often the string returned by an AssistantTools call.
     * Several branches use a bare return, which leaves invoke at once with that message.
     */
    override fun invoke(arg: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                val json = arg as JSONObject
                // The action is lowercased, so "Pause" and "pause" match. "stop" sends the pause
                // key, and an unrecognised action sends no key at all.
                val action = AssistantTools.optTrimmedString("action", json).lowercase()
                when (action) {
                    "stop", "pause" -> {
                        assistant.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
                        "Paused."
                    }
                    "resume", "play" -> {
                        assistant.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY)
                        "Playing."
                    }
                    "next" -> {
                        assistant.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
                        "Next track."
                    }
                    "previous", "back" -> {
                        assistant.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                        "Previous track."
                    }
                    else -> "Say pause, play, next, previous or stop."
                }
            }
            1 -> {
                val json = arg as JSONObject
                val text = AssistantTools.optTrimmedString("text", json).trim()
                val language = AssistantTools.optTrimmedString("language", json).trim()
                // A blank language falls back to English.
                val target = if (language.isNotBlank()) language else "English"
                if (text.isBlank()) {
                    "What should I translate?"
                } else {
                    // Any exception from the model call becomes an empty reply, which the ifBlank
                    // below turns into the fallback message.
                    val reply = try {
                        assistant.think.invoke(
                            "Translate the following into $target. Reply with ONLY the " +
                                "translation, no quotes, no extra words:\n$text"
                        )
                    } catch (e: Exception) {
                        ""
                    }
                    reply.trim().ifBlank { "Could not translate that right now." }
                }
            }
            2 -> {
                val json = arg as JSONObject
                val to = AssistantTools.optTrimmedString("to", json).trim()
                // This is only a rough check: the address needs an @ and no space. So "a@b" passes
                // and "name gmail.com" is refused.
                if (!to.contains("@") || to.contains(" ")) {
                    "Give a valid email address like name@gmail.com."
                } else {
                    // ACTION_SENDTO with a mailto: URI targets mail apps. Nothing is sent here;
                    // the user still reviews the message and taps Send.
                    val emailIntent = Intent(
                        Intent.ACTION_SENDTO, Uri.parse("mailto:" + to)
                    )
                        .putExtra(Intent.EXTRA_SUBJECT, AssistantTools.optTrimmedString("subject", json))
                        .putExtra(Intent.EXTRA_TEXT, AssistantTools.optTrimmedString("body", json))
                    // A false result from startIntentSafely is reported as no email app.
                    if (assistant.startIntentSafely(emailIntent)) {
                        "Opened your email app to " + to + ". Review and tap Send."
                    } else {
                        "No email app found on this phone."
                    }
                }
            }
            3 -> {
                val json = arg as JSONObject
                val amountStr = AssistantTools.optTrimmedString("amount", json)
                    .filter { it.isDigit() || it == '.' }.trimStart('.')
                val amount = amountStr.toDoubleOrNull()
                if (amount == null) {
                    "How many rupees did you spend?"
                } else {
                    try {
                        // Expenses are kept as one JSON array string under the "expenses"
                        // preference. Each entry holds the amount, the trimmed note and the epoch
                        // millis "at".
                        val arr = JSONArray(assistant.prefs.getString("expenses", "[]"))
                        arr.put(
                            JSONObject().put("amount", amount)
                                .put("note", AssistantTools.optTrimmedString("note", json).trim())
                                .put("at", System.currentTimeMillis())
                        )
                        // Keep only the newest 500 entries.
                        val capped = if (arr.length() > 500) {
                            // With 501 entries the range is 1 until 501, so index 0, the oldest,
                            // is dropped and 500 remain.
                            JSONArray(
                                (arr.length() - 500 until arr.length()).map { arr.get(it) }
                            )
                        } else arr
                        assistant.prefs.putString("expenses", capped.toString())
                    } catch (e: Exception) {
                        // The expense is still confirmed even if storing it failed.
                    }
                    // The reply uses the note as given; a blank note adds no "for" part.
                    val note = AssistantTools.optTrimmedString("note", json)
                    "Logged Rs ${AssistantTools.formatNumber(amount)}" + (if (note.isNotBlank()) " for $note" else "") + "."
                }
            }
            4 -> {
                val json = arg as JSONObject
                // Unreadable stored data counts as no expenses.
                val arr = try {
                    JSONArray(assistant.prefs.getString("expenses", "[]"))
                } catch (e: Exception) {
                    JSONArray()
                }
                val now = System.currentTimeMillis()
                val period = AssistantTools.optTrimmedString("period", json).lowercase()
                // A cutoff of 0 lets every entry count. That is what a blank or unrecognised
                // period gives.
                var cutoff = 0L
                // Keywords are substring tests tried in the order today, week, month. "today"
                // means the last 24 hours, not since midnight, and a month is a fixed 30 days.
                if (containsAny(period, "today", "aaj")) cutoff = now - 24 * 3600 * 1000L
                else if (containsAny(period, "week", "haft")) cutoff = now - 7 * 24 * 3600 * 1000L
                else if (containsAny(period, "month", "mahin", "mahn")) cutoff = now - 30 * 24 * 3600 * 1000L
                var total = 0.0
                val recent = ArrayList<String>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i)
                    // An entry without "at" reads as 0, so it counts only when no period matched.
                    if (o != null && o.optLong("at") >= cutoff) {
                        total += o.optDouble("amount")
                        val note = o.optString("note")
                        // The recent list takes the first six matching entries in stored order,
                        // which is oldest first. Entries without a note are left out of the list,
                        // but their amounts still add to the total.
                        if (note.isNotBlank() && recent.size < 6) {
                            recent.add("Rs " + AssistantTools.formatNumber(o.optDouble("amount")) + " " + note)
                        }
                    }
                }
                // A total of exactly zero, for example from only zero-amount entries, is reported
                // as nothing logged.
                if (total == 0.0) {
                    "No expenses logged for that period."
                } else {
                    "Total spent: Rs ${AssistantTools.formatNumber(total)}." +
                        if (recent.isNotEmpty()) " Recent: ${recent.joinToString(", ")}." else ""
                }
            }
            5 -> {
                val json = arg as JSONObject
                val destination = AssistantTools.optTrimmedString("destination", json).trim()
                val service = AssistantTools.optTrimmedString("service", json).lowercase()
                // Ola is chosen only when the service text contains "ola". Any other value,
                // including blank, takes the Uber path.
                if (containsAny(service, "ola")) {
                    // The installed app is tried first, then the booking website, and only then
                    // does the tool give up.
                    if (assistant.findInstalledPackage("ola") != null) {
                        assistant.openApp("ola")
                        "Opened Ola. Set your drop and book."
                    } else if (assistant.openUri("https://book.olacabs.com/", null)) {
                        "Opened Ola in the browser. Set your drop and book."
                    } else {
                        "Could not open Ola."
                    }
                } else {
                    // The deep link asks for the current location as pickup. The drop-off is
                    // appended URL-encoded only when given, so "MG Road" becomes MG%20Road.
                    val uberUrl = "https://m.uber.com/ul/?action=setPickup&pickup=my_location" +
                        if (destination.isNotBlank()) {
                            "&dropoff[formatted_address]=" + Uri.encode(destination)
                        } else ""
                    // The package found for uber is passed as the target. If the link cannot be
                    // opened but the app is installed, the app is launched plainly, with no
                    // drop-off set.
                    if (assistant.openUri(uberUrl, assistant.findInstalledPackage("uber"))) {
                        if (destination.isNotBlank()) {
                            "Opened Uber with drop set to $destination. Confirm and book."
                        } else "Opened Uber. Set your drop and book."
                    } else if (assistant.findInstalledPackage("uber") != null) {
                        assistant.openApp("uber")
                        "Opened Uber. Set your drop and book."
                    } else {
                        "Could not open a cab app. Install Uber or Ola first."
                    }
                }
            }
            6 -> {
                val json = arg as JSONObject
                val q = AssistantTools.optTrimmedString("query", json)
                // The query is URL-encoded; a blank query still opens a search with an empty q
                // parameter.
                if (assistant.openUri("https://www.google.com/search?q=" + Uri.encode(q), null)) {
                    "Google results for '$q' are open."
                } else {
                    "Could not open the browser."
                }
            }
            7 -> {
                val json = arg as JSONObject
                val item = AssistantTools.optTrimmedString("item", json)
                val which = AssistantTools.optTrimmedString("app", json)
                // A blank app name defaults to swiggy, and whatever searchInApp returns is the
                // reply.
                assistant.searchInApp(item, if (which.isBlank()) "swiggy" else which)
            }
            8 -> {
                val json = arg as JSONObject
                val product = AssistantTools.optTrimmedString("product", json).trim()
                if (product.isBlank()) {
                    "Which product?"
                } else {
                    val reply = try {
                        // This tool uses thinkWeb rather than think. Its answer is returned
                        // after trimming, and an empty answer or an exception becomes the fallback
                        // message.
                        assistant.thinkWeb.invoke(
                            "Current price of \"$product\" in India on Amazon and Flipkart. " +
                                "Reply in 2 short lines: the price range and the cheaper " +
                                "option. Be brief."
                        )
                    } catch (e: Exception) {
                        ""
                    }
                    reply.trim().ifBlank { "Could not find the price right now." }
                }
            }
            9 -> {
                // The apps are tried in this fixed order and the first installed one is opened.
                // The user completes the recharge by hand.
                val installed = listOf("paytm", "phonepe", "amazon")
                    .firstOrNull { app -> assistant.findInstalledPackage(app) != null }
                if (installed != null) {
                    assistant.openApp(installed)
                    "Opened $installed. Go to Recharge and complete it."
                } else if (assistant.openUri("https://www.google.com/search?q=mobile+recharge+online", null)) {
                    "Opened recharge options in the browser."
                } else {
                    "Could not open a recharge app."
                }
            }
            10 -> {
                val json = arg as JSONObject
                val name = AssistantTools.optTrimmedString("name", json).lowercase()
                val audio = assistant.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The wake keywords are tested first, so a request containing both "wake" and
                // "night" turns sound back on. The tests are plain substrings, so "uth" matches
                // inside longer words too.
                when {
                    containsAny(name, "wake", "uth", "sound on") -> {
                        try {
                            audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
                        } catch (e: Exception) {
                            return "To turn sound back on, allow Do Not Disturb access for Lornerio in Settings."
                        }
                        "Sound is back on."
                    }
                    containsAny(name, "night", "sone", "so ja", "meeting", "silent", "chup") -> {
                        try {
                            // If setting silent mode throws, for example without Do Not Disturb
                            // access, only the music stream is muted and invoke returns at once
                            // with the explanation.
                            audio.ringerMode = AudioManager.RINGER_MODE_SILENT
                        } catch (e: Exception) {
                            try {
                                audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                            } catch (e2: Exception) {
                            }
                            return "To fully silence the phone, allow Do Not Disturb access for Lornerio in Settings. (Media is muted.)"
                        }
                        // Night or sleep wording gets a good-night reply; other triggers such as
                        // "meeting" get a plain one.
                        if (containsAny(name, "night", "sone")) "Phone silenced. Good night."
                        else "Silent mode on."
                    }
                    else -> "Which scene? Say 'good night', 'meeting mode', or 'wake up'."
                }
            }
            11 -> {
                val json = arg as JSONObject
                // resolveContactNumber yields a number, a label and an error. When the number is
                // null, the error text is the reply.
                val (number, label, err) = assistant.resolveContactNumber(
                    AssistantTools.optTrimmedString("who", json)
                )
                if (number != null) {
                    // When the label equals the number, the call is not dialled. It is stored
                    // through rememberPendingAction with a TaskSupplier. When the label differs,
                    // placeCall dials right away.
                    if (label == number) {
                        assistant.rememberPendingAction("Call $number", TaskSupplier(assistant, number, 1))
                    } else {
                        assistant.placeCall(number, label)
                    }
                } else {
                    err
                }
            }
            12 -> {
                val json = arg as JSONObject
                // Screen reading needs the accessibility service; without it the standard off
                // message is returned.
                if (AssistantTools.accessibilityService() == null) {
                    assistant.accessibilityOffMessage
                } else {
                    // bringTargetToFront always runs before describeScreen here, as in the other
                    // screen tools.
                    assistant.bringTargetToFront()
                    val screen = assistant.describeScreen(80)
                    if (screen.isBlank()) {
                        "I could not read any text on the screen."
                    } else {
                        val lang = AssistantTools.optTrimmedString("language", json)
                        // A blank language means English.
                        val target = if (lang.isNotBlank()) lang else "English"
                        val trans = try {
                            assistant.think.invoke(
                                "Translate the following screen text into $target. Reply " +
                                    "with ONLY the translation:\n$screen"
                            )
                        } catch (e: Exception) {
                            ""
                        }
                        // A model failure or an empty answer gives the fallback text.
                        trans.trim().ifBlank { "Could not translate the screen." }
                    }
                }
            }
            13 -> {
                if (AssistantTools.accessibilityService() == null) {
                    assistant.accessibilityOffMessage
                } else {
                    assistant.bringTargetToFront()
                    // The chat is read from whatever is on screen, so the user must have the
                    // conversation open.
                    val chat = assistant.describeScreen(100)
                    if (chat.isBlank()) {
                        "I could not read the chat. Open the chat and try again."
                    } else {
                        val summary = try {
                            assistant.think.invoke(
                                "This is a chat/group conversation on screen. Summarize what " +
                                    "is being discussed in 2-3 short lines, in the user's " +
                                    "language:\n$chat"
                            )
                        } catch (e: Exception) {
                            ""
                        }
                        // A model failure or an empty answer gives the fallback text.
                        summary.trim().ifBlank { "Could not summarize the chat." }
                    }
                }
            }
            14 -> {
                val json = arg as JSONObject
                // Only "off", "band", "false" or "no" turn the torch off. Anything else, including
                // a missing field, turns it on.
                val off = AssistantTools.optTrimmedString("on", json).lowercase() in listOf("off", "band", "false", "no")
                try {
                    val cm = assistant.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                    // The first camera that reports a flash unit is used. Any exception here, from
                    // the camera lookup or from setTorchMode, is caught below and reported with
                    // its message.
                    val id = cm.cameraIdList.firstOrNull { cid ->
                        cm.getCameraCharacteristics(cid).get(
                            CameraCharacteristics.FLASH_INFO_AVAILABLE
                        ) == true
                    }
                    if (id == null) {
                        "This phone has no flashlight."
                    } else {
                        cm.setTorchMode(id, !off)
                        if (!off) "Flashlight is on." else "Flashlight is off."
                    }
                } catch (e: Exception) {
                    "Flashlight failed: ${e.message}"
                }
            }
            15 -> {
                val json = arg as JSONObject
                val how = AssistantTools.optTrimmedString("level", json)
                val audio = assistant.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // max is the stream's top volume index, not a percent, and every level below is an
                // index from 0 to max. The final reply turns the actual index back into a percent
                // with integer math: index 7 of 15 reads as 46 percent. A max below 1 is treated
                // as 1 to avoid dividing by zero.
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                try {
                    when (how.trim().lowercase()) {
                        "max", "100", "full" -> audio.setStreamVolume(
                            AudioManager.STREAM_MUSIC, max, AudioManager.FLAG_SHOW_UI
                        )
                        "up", "badhao", "increase" -> audio.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI
                        )
                        "down", "kam", "decrease" -> audio.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI
                        )
                        "mute", "silent", "0" -> audio.setStreamVolume(
                            AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI
                        )
                        else -> {
                            // Digits are pulled from the whole phrase, so "70%" and "set to 70"
                            // both give 70. A phrase with no digits returns the prompt at once.
                            val pct = how.filter { it.isDigit() }.toIntOrNull()
                                ?: return "Say up, down, mute, max or a percent."
                            // With max 15, 50 percent gives 7.5, which truncates to index 7.
                            // Values above 100 are clamped to 100.
                            val target = (pct.coerceIn(0, 100) * max / 100.0).toInt()
                            audio.setStreamVolume(
                                AudioManager.STREAM_MUSIC, target, AudioManager.FLAG_SHOW_UI
                            )
                        }
                    }
                } catch (e: SecurityException) {
                    // Only SecurityException is caught and reported as a Do Not Disturb block.
                    // Other exceptions leave invoke.
                    return "Volume is blocked by Do Not Disturb."
                }
                "Volume is at " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 /
                    (if (max < 1) 1 else max) + " percent."
            }
            // Tools 16, 17 and 22 to 25 are handled by the private helpers below.
            16 -> openSettings(arg)
            17 -> listYouTubeResults(arg)
            18 -> {
                // Keys missing from the device info JSON read as 0 or as an empty string.
                val info: JSONObject = DeviceInfo.deviceInfo(assistant.context)
                // Sizes arrive in kilobytes, so dividing by 1024*1024 gives whole gigabytes with
                // integer division: 3,900,000 kB becomes 3 GB.
                val kbPerGb = 1024L * 1024
                val battery = info.optInt("battery")
                val brand = info.optString("brand")
                val model = info.optString("model")
                val version = info.optString("version")
                val ram = info.optLong("ram_total_kb") / kbPerGb
                val storageFree = info.optLong("storage_free_kb") / kbPerGb
                val storageTot = info.optLong("storage_total_kb") / kbPerGb
                "Battery $battery%. $brand $model, Android $version. " +
                    "RAM $ram GB, storage $storageFree GB free of $storageTot GB."
            }
            19 -> {
                val json = arg as JSONObject
                val camera = AssistantTools.optTrimmedString("camera", json).lowercase()
                // The front camera is chosen when the text starts with "front" or contains
                // "selfie" anywhere.
                val selfie = camera.startsWith("front") || camera.contains("selfie")
                val cameraIntent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).apply {
                    if (selfie) {
                        // The front-facing request is put under three extra keys at once. When
                        // selfie is false, the intent carries no extras.
                        putExtra("android.intent.extras.CAMERA_FACING", 1)
                        putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                        putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                    }
                }
                if (assistant.startIntentSafely(cameraIntent)) {
                    "Camera is open" + (if (selfie) " on the front camera" else "") +
                        "; tap the shutter when ready."
                } else {
                    "Could not open the camera."
                }
            }
            20 -> {
                // The screen description itself is the reply.
                assistant.bringTargetToFront()
                assistant.describeScreen(60)
            }
            21 -> {
                val json = arg as JSONObject
                val to = AssistantTools.optTrimmedString("to", json)
                val message = AssistantTools.optTrimmedString("message", json)
                // The checks run in order: message text first, then whether WhatsApp is installed,
                // then contact resolution.
                if (message.isBlank()) {
                    "No message text was given. Ask the user what to send."
                } else if (assistant.findWhatsAppPackage() == null) {
                    "WhatsApp is not installed on this phone."
                } else {
                    // Only an error starting with "Several" stops here. Other resolution errors
                    // are passed over: the raw "to" text goes into the ServiceCallTask, and the label
                    // only shapes the prompt.
                    val (_, label, err) = assistant.resolveContactNumber(to)
                    if (err != null && err.startsWith("Several")) {
                        err
                    } else {
                        // Nothing is sent yet. The message is stored as a pending action with a
                        // ServiceCallTask, and rememberPendingAction's result is the reply.
                        assistant.rememberPendingAction(
                            "Send on WhatsApp to $label: \"$message\"",
                            ServiceCallTask(assistant, to, message, 1)
                        )
                    }
                }
            }
            22 -> tapScreenItem(arg)
            23 -> typeIntoField(arg)
            24 -> pressKey(arg)
            25 -> scrollScreen(arg)
            26 -> {
                val json = arg as JSONObject
                val goal = AssistantTools.optTrimmedString("goal", json)
                // The goal text is handed over as is, and runAgentGoal's result is the reply.
                assistant.runAgentGoal(goal)
            }
            27 -> {
                val json = arg as JSONObject
                val q = AssistantTools.optTrimmedString("query", json)
                val appName = AssistantTools.optTrimmedString("app", json)
                assistant.searchInApp(q, appName)
            }
            28 -> {
                val json = arg as JSONObject
                val app = AssistantTools.optTrimmedString("app", json)
                val opened = assistant.openApp(app)
                // openApp's reply doubles as a status: anything not starting with "Opened" is
                // passed back unchanged.
                if (!opened.startsWith("Opened")) {
                    opened
                } else {
                    try {
                        // A 2.5 second pause lets the opened app draw before its screen is
                        // described and appended to the reply.
                        Thread.sleep(2500)
                    } catch (e: Exception) {
                    }
                    opened + " " + assistant.describeScreen(60)
                }
            }
            else -> {
                // Every caseIndex not listed above plays an option from the last list built by
                // listYouTubeResults. Titles come from lastTitles and API results from
                // pendingChoice.
                val json = arg as JSONObject
                val choice = AssistantTools.optTrimmedString("choice", json)
                val results = assistant.lastTitles
                // With no stored titles there is nothing to choose from.
                if (results.isEmpty()) {
                    "There is no list of options right now. Ask for a song first."
                } else {
                    val cl = choice.lowercase()
                    var idx: Int? = null
                    // A number anywhere in the choice wins over words and is read as 1-based, so
                    // "number 3" gives index 2. "0" gives -1, which the range check below rejects.
                    val digit = Pattern.compile("\\d+").matcher(cl)
                    if (digit.find()) {
                        idx = digit.group().toInt() - 1
                    } else {
                        // Each inner list holds the words for one position, starting with index 0
                        // for first. Of the words found as whole words, the one that comes first in
                        // the choice decides, so "teesra" gives index 2 and "the second one" index 1.
                        val ordinals = listOf(
                            listOf("pehla", "pahla", "ek", "one", "first", "पहला"),
                            listOf("doosra", "dusra", "do", "two", "second", "दूसरा"),
                            listOf("teesra", "tisra", "teen", "three", "third", "तीसरा"),
                            listOf("chautha", "char", "four", "fourth", "चौथा"),
                            listOf("paanchwa", "panchwa", "paanch", "five", "fifth", "पांचवां")
                        )
                        var at = cl.length
                        for (i in ordinals.indices) {
                            for (w in ordinals[i]) {
                                // Word boundaries keep an ASCII word such as "do" from matching
                                // inside another word like "door".
                                val wm = Pattern.compile("\\b$w\\b").matcher(cl)
                                if (wm.find() && wm.start() < at) {
                                    idx = i
                                    at = wm.start()
                                }
                            }
                        }
                        if (idx == null) {
                            // "last" or "aakhri" picks the final item, for example index 4 in a
                            // list of five.
                            val last = Pattern.compile("\\b(last|aakhri|akhri)\\b").matcher(cl)
                            if (last.find()) idx = assistant.lastTitles.size - 1
                        }
                    }
                    if (idx == null) {
                        "Which number? 1 to ${results.size}."
                    } else if (idx < 0 || idx >= results.size) {
                        "Say a number from 1 to ${results.size}."
                    } else {
                        // First try to open the picked video directly.
                        val choices = assistant.pendingChoice
                        // pendingChoice holds items only when the search API returned results. It
                        // is emptied when titles were scraped from the screen, so video is then
                        // null and the screen path is used.
                        val video = if (idx in choices.indices) choices[idx] else null
                        // If openYoutubeVideo fails, the code falls through to finding the title
                        // on screen.
                        if (video != null && assistant.openYoutubeVideo(video)) {
                            "Playing on YouTube: " + video.title + "."
                        } else {
                            val title = results[idx]
                            // From here on the accessibility service is required; without it
                            // invoke returns the off message.
                            val service = AssistantTools.accessibilityService() ?: return assistant.accessibilityOffMessage
                            // When YouTube is not in front, bringTargetToFront runs and a 600 ms
                            // pause follows. When YouTube is already in front, its current screen
                            // is searched as is.
                            if (AssistantTools.frontPackageName() != "com.google.android.youtube") {
                                assistant.bringTargetToFront()
                                try {
                                    Thread.sleep(600)
                                } catch (e: Exception) {
                                }
                            }
                            // Matching uses the first 30 lowercase characters of the title; an
                            // element matches when its lowercase text contains them.
                            val needle = title.lowercase().take(30)
                            // The code waits up to 3 seconds, then tries up to two downward
                            // swipes. Each swipe gets a 900 ms pause and one fresh read of the
                            // screen.
                            var tapped = AssistantTools.waitForElement(3000) { e ->
                                e.visibleText().lowercase().contains(needle)
                            }
                            var scrolls = 0
                            while (tapped == null && scrolls < 2) {
                                assistant.swipeScreen("down")
                                try {
                                    Thread.sleep(900)
                                } catch (e: Exception) {
                                }
                                tapped = AssistantTools.readScreenElements()
                                    .firstOrNull { e -> e.visibleText().lowercase().contains(needle) }
                                scrolls++
                            }
                            // If the title is still missing and a search is remembered, the search
                            // results are reopened in YouTube. The title is then sought again,
                            // waiting up to 6 seconds and swiping up to three more times.
                            if (tapped == null && !assistant.lastSearch.isBlank()) {
                                assistant.openUri(
                                    "https://www.youtube.com/results?search_query=" +
                                        Uri.encode(assistant.lastSearch),
                                    "com.google.android.youtube"
                                )
                                tapped = AssistantTools.waitForElement(6000) { e ->
                                    e.visibleText().lowercase().contains(needle)
                                }
                                var s = 0
                                while (tapped == null && s < 3) {
                                    assistant.swipeScreen("down")
                                    try {
                                        Thread.sleep(900)
                                    } catch (e: Exception) {
                                    }
                                    tapped = AssistantTools.readScreenElements()
                                        .firstOrNull { e -> e.visibleText().lowercase().contains(needle) }
                                    s++
                                }
                            }
                            if (tapped == null) {
                                "I could not find option ${idx + 1} on the screen any more. Ask for the song again."
                            } else {
                                // tapElement is tried first. If it reports failure, the service
                                // taps the element's horizontal centre at centerY.
                                if (!AssistantTools.tapElement(tapped)) {
                                    service.tap((tapped.left + tapped.right) / 2, tapped.centerY())
                                }
                                "Playing on YouTube: $title."
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the spoken section to a settings intent by keyword. The tests run top to bottom and the
     * first hit wins, so "wifi hotspot" opens Wi-Fi. On API 29 and newer, Wi-Fi, internet and
     * volume open the floating Settings panels. If the chosen intent cannot start, the general
     * settings screen is tried, and the reply echoes the section as given.
     */
    private fun openSettings(arg: Any?): Any? {
        val json = arg as JSONObject
        val s = AssistantTools.optTrimmedString("section", json).trim().lowercase()
        val intent = if (containsAny(s, "wifi", "wi-fi")) {
            if (Build.VERSION.SDK_INT >= 29) Intent(Settings.Panel.ACTION_WIFI)
            else Intent(Settings.ACTION_WIFI_SETTINGS)
        } else if (containsAny(s, "bluetooth")) {
            Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        } else if (containsAny(s, "hotspot", "tether")) {
            // Hotspot names the settings app's TetherSettings class directly. If starting it
            // fails, the fallback below opens general settings.
            Intent().setClassName("com.android.settings", "com.android.settings.TetherSettings")
        } else if (containsAny(s, "data", "internet")) {
            if (Build.VERSION.SDK_INT >= 29) Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
            else Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)
        } else if (containsAny(s, "airplane", "flight")) {
            Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
        } else if (containsAny(s, "display", "brightness", "screen")) {
            Intent(Settings.ACTION_DISPLAY_SETTINGS)
        } else if (containsAny(s, "sound", "ring", "volume", "disturb")) {
            // Only the word "volume" opens the volume panel. "sound", "ring" and "disturb" open
            // the full sound settings.
            if (Build.VERSION.SDK_INT >= 29 && s.contains("volume")) {
                Intent(Settings.Panel.ACTION_VOLUME)
            } else {
                Intent(Settings.ACTION_SOUND_SETTINGS)
            }
        } else if (containsAny(s, "battery")) {
            Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
        } else if (containsAny(s, "location", "gps")) {
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        } else if (containsAny(s, "app")) {
            // "app" is a plain substring test, and it is reached only by text that matched none of
            // the sections above.
            Intent(Settings.ACTION_APPLICATION_SETTINGS)
        } else if (containsAny(s, "storage")) {
            Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
        } else if (containsAny(s, "date", "time")) {
            Intent(Settings.ACTION_DATE_SETTINGS)
        } else if (containsAny(s, "language", "keyboard", "input")) {
            Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
        } else if (containsAny(s, "security", "lock")) {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        } else if (containsAny(s, "accessib")) {
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        } else if (containsAny(s, "notification")) {
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        } else if (containsAny(s, "nfc")) {
            Intent(Settings.ACTION_NFC_SETTINGS)
        } else if (containsAny(s, "about", "phone info")) {
            Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
        } else if (containsAny(s, "lornerio")) {
            // Opens this app's own details page, using a package: URI built from the running
            // context.
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + assistant.context.packageName)
            )
        } else {
            Intent(Settings.ACTION_SETTINGS)
        }
        // If the first intent fails, general settings is tried before giving up.
        return if (assistant.startIntentSafely(intent ?: Intent(Settings.ACTION_SETTINGS)) ||
            assistant.startIntentSafely(Intent(Settings.ACTION_SETTINGS))
        ) {
            "Opened ${AssistantTools.optTrimmedString("section", json)} settings."
        } else {
            "Could not open settings."
        }
    }

    /**
     * A plain substring test with no word boundaries. It is true if any key occurs and false when
     * no keys are passed.
     */
    private fun containsAny(s: String, vararg keys: String): Boolean = keys.any { it in s }

    /**
     * Lists up to five YouTube results for the query. The search API is tried first. Otherwise the
     * results page is opened in YouTube and titles are scraped from the screen through
     * accessibility, and the list is remembered for the choice handler.
     */
    private fun listYouTubeResults(arg: Any?): Any? {
        val json = arg as JSONObject
        val q = AssistantTools.optTrimmedString("query", json)
        if (q.isBlank()) {
            return "Which song or video?"
        }
        // On success the API results are stored in pendingChoice, lastSearch and lastTitles, then
        // numbered from 1 in the reply.
        val apiResults = assistant.searchYoutubeVideos(q, 5)
        if (apiResults.isNotEmpty()) {
            assistant.pendingChoice = apiResults
            assistant.lastSearch = q
            assistant.lastTitles = apiResults.map { it.title }
            val lines = apiResults.mapIndexed { idx, v -> "${idx + 1}) ${v.title}" }
            return lines.joinToString("\n") + "\nSay the number."
        }
        // Emptied, with the titles, so a later choice cannot open a stale result; it must then find
        // a title scraped for this search on screen.
        assistant.pendingChoice = emptyList()
        assistant.lastTitles = emptyList()
        val url = "https://www.youtube.com/results?search_query=" + Uri.encode(q)
        if (!assistant.openUri(url, "com.google.android.youtube")) {
            return "Could not open YouTube."
        }
        // Without accessibility the page stays open but cannot be read, so no list is stored.
        if (AssistantTools.accessibilityService() == null) {
            return "YouTube results for '$q' are open. " + assistant.accessibilityOffMessage
        }
        // lastSearch is set only once the page is open and readable. The choice handler uses it to
        // reopen the search.
        assistant.lastSearch = q
        try {
            // Gives the results page 2.2 seconds to load before the first read.
            Thread.sleep(2200)
        } catch (e: Exception) {
        }
        val screenH = assistant.displayMetrics().heightPixels
        // chrome matches YouTube's own buttons and labels, some of them anchored to the whole text
        // such as ^home$. Matching text is never taken as a title.
        val chrome = Pattern.compile(
            "(search|filter|shorts|subscribe|^home$|^library$|^you$|notifications|^more$|" +
                "menu|avatar|^ad$|sponsored|full screen|player|^pause|^play\\b|^mute|" +
                "captions|settings|^next|^previous|seek|more options|autoplay|minimize|" +
                "expand|collapse|^share|^like|dislike|go to channel|verified|action menu|options)",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
        // dropLine rejects metadata pieces: durations like "12 minutes" or "4:05", view counts,
        // texts ending in "ago", and "Play all".
        val dropLine = Pattern.compile(
            "^\\d+ (minutes?|seconds?|hours?)|^\\d{1,2}:\\d{2}|\\bviews?\\b|\\bago$|^play all$",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
        // marker picks out result cards, whose text carries views, a duration, "play video" or
        // "watching".
        val marker = Pattern.compile(
            "(\\bviews?\\b|\\d+ (minutes?|seconds?|hours?)\\b|play video|watching)",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
        // channelish skips channel, subscriber, handle, playlist and Shorts entries.
        val channelish = Pattern.compile(
            "(\\bchannel\\b|subscribers|^@|\\bplaylist\\b|\\bshorts\\b)",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
        val titles = ArrayList<String>()
        var scrolls = 0
        // The screen is polled for at most 8 seconds, or until five titles are found.
        val deadline = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < deadline && titles.size < 5) {
            // Kept elements lie below the top eighth of the screen, are not editable, are longer
            // than 20 characters and carry a marker. ElementComparator(2) sets their order.
            val cards = AssistantTools.readScreenElements()
                .filter { e ->
                    e.centerY() > screenH / 8 && !e.editable && e.visibleText().length > 20 &&
                        marker.matcher(e.visibleText()).find()
                }
                .sortedWith(ElementComparator(2))
            for (e in cards) {
                // A card text like "Song title - 4 minutes - Channel - 1M views" is split on " -
                // ", and the first piece that is not metadata, here "Song title", becomes the
                // label. A card with no such piece is skipped.
                val label = e.visibleText().split(" - ")
                    .firstOrNull { line -> line.isNotBlank() && !dropLine.matcher(line).find() }
                    ?: continue
                // Labels are cut to 90 characters. Those of six characters or fewer, or with
                // chrome or channel wording, are skipped.
                val clean = label.trim().take(90)
                if (clean.length <= 6 || chrome.matcher(clean).find() ||
                    channelish.matcher(clean).find()
                ) continue
                // A label is added only when it equals, ignoring case, no title already kept.
                if (titles.none { t -> t.equals(clean, ignoreCase = true) }) titles.add(clean)
                if (titles.size >= 5) break
            }
            if (titles.size >= 5) break
            // Scrolling starts only when less than 5 seconds remain, that is after about 3 seconds
            // of polling, and happens at most twice.
            if (scrolls < 2 && System.currentTimeMillis() > deadline - 5000) {
                assistant.swipeScreen("down")
                scrolls++
            }
            try {
                // Waits half a second between reads.
                Thread.sleep(500)
            } catch (e: Exception) {
            }
        }
        return if (titles.isEmpty()) {
            "YouTube results for '$q' are open, but I could not read the titles. " +
                "Tap the one you want."
        } else {
            // Scraped titles replace lastTitles while pendingChoice stays empty, so a later choice
            // goes through the on-screen search.
            assistant.lastTitles = titles
            val lines = titles.mapIndexed { idx, t -> "${idx + 1}) $t" }
            lines.joinToString("\n") + "\nSay the number."
        }
    }

    /**
     * Taps the on-screen element that best matches the spoken "what". Pointing words hand the pick
     * to the language model, which chooses from the visible texts. The result is then scored
     * against every element's text.
     */
    private fun tapScreenItem(arg: Any?): Any? {
        val json = arg as JSONObject
        if (AssistantTools.accessibilityService() == null) {
            return assistant.accessibilityOffMessage
        }
        assistant.bringTargetToFront()
        val elements = AssistantTools.readScreenElements()
        var wanted = AssistantTools.optTrimmedString("what", json)
        // Blank text, or text starting with a pointing word such as this, that, ye or usko, counts
        // as unnamed.
        if (wanted.isBlank() || Pattern.compile(
                "^(is|isko|ispe|is par|ise|ye|yeh|ye wala|this|that|usko|uspe|" +
                    "it|wahi)\\b.*",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
            ).matcher(wanted.trim()).matches()
        ) {
            // The user pointed at something without naming it; let the model pick it from the screen.
            val texts = elements.map { e -> e.visibleText().trim() }
                .filter { t -> t.length in 2..70 }
                .distinct()
                .take(40)
            // The candidates are trimmed texts of 2 to 70 characters, with duplicates removed and
            // at most 40 kept. With no candidates, wanted becomes blank and nothing is tapped.
            wanted = if (texts.isNotEmpty()) {
                // Up to 300 characters of what the assistant last said give the model context. The
                // reply has quotes stripped, and "NONE", a blank reply or an exception becomes
                // blank.
                val said = assistant.lastSpoken.take(300)
                try {
                    assistant.think.invoke(
                        "The user pointed at something on the phone screen and said " +
                            "to tap it, without naming it. " +
                            (if (said.isNotBlank()) "Lornerio had just told him: \"" +
                                said + "\". " else "") +
                            "Here are the tappable items on screen, one per line:\n" +
                            texts.joinToString("\n") +
                            "\nReply with EXACTLY one line copied from that list -- " +
                            "the item he most likely meant. If nothing fits, reply " +
                            "NONE."
                    ).trim().trim('"').let { r ->
                        if (r.isBlank() || r.equals("NONE", true)) "" else r
                    }
                } catch (e: Exception) {
                    ""
                }
            } else ""
        }
        var best: ScreenElement? = null
        if (wanted.isNotBlank()) {
            val needle = wanted.trim().lowercase()
            // Scores: exact text 100, prefix 80, substring 60, all words of a multi-word needle
            // present 50. Otherwise it is 40 when the content description holds the needle with
            // underscores for spaces. Clickable adds 5. Example: needle "send money" on a
            // clickable "Send money to bank" scores 85. The highest score wins, and on a tie the
            // earlier element wins.
            best = elements.map { e ->
                val t = e.visibleText().lowercase()
                val cd = e.contentDescription.lowercase()
                var s = 0
                if (t.isNotBlank() && t == needle) s = 100
                else if (t.startsWith(needle)) s = 80
                else if (t.contains(needle)) s = 60
                else if (needle.split(" ").filter { w -> w.length > 1 }
                        .let { ws -> ws.size > 1 && ws.all { w -> t.contains(w) } })
                    s = 50
                if (s == 0 && cd.contains(needle.replace(" ", "_"))) s = 40
                if (s > 0 && e.clickable) s += 5
                Pair(e, s)
            }.filter { pair -> pair.second > 0 }
                .maxByOrNull { pair -> pair.second }?.first
        }
        // On a miss, the reply adds a short screen description so the user hears what is there.
        return if (best == null) {
            "I could not find '${AssistantTools.optTrimmedString("what", json)}' on the screen. ${assistant.describeScreen(25)}"
        } else {
            if (!AssistantTools.tapElement(best)) {
                "Could not tap '${AssistantTools.optTrimmedString("what", json)}'."
            } else {
                val label = best.visibleText()
                // An element without text is named by the spoken request.
                val shown = if (label.isBlank()) AssistantTools.optTrimmedString("what", json) else label
                "Tapped '$shown'."
            }
        }
    }

    /**
     * Types the text into the focused field through the accessibility service. An "error" key in
     * the service's JSON result is reported as no focused text box.
     */
    private fun typeIntoField(arg: Any?): Any? {
        val json = arg as JSONObject
        val service = AssistantTools.accessibilityService()
            ?: return assistant.accessibilityOffMessage
        assistant.bringTargetToFront()
        return if (service.type(AssistantTools.optTrimmedString("text", json)).has("error")) {
            "There is no text box focused on the screen."
        } else {
            "Typed."
        }
    }

    /**
     * Home works without the accessibility service, through goHome; every other key needs the
     * service.
     */
    private fun pressKey(arg: Any?): Any? {
        val json = arg as JSONObject
        val key = AssistantTools.optTrimmedString("key", json).lowercase()
        if (key == "home" && AssistantTools.accessibilityService() == null) {
            return if (assistant.goHome()) "Went to the home screen." else "Could not go home."
        }
        val service = AssistantTools.accessibilityService()
            ?: return assistant.accessibilityOffMessage
        // bringTargetToFront runs only before back, enter and recents.
        if (key in listOf("back", "enter", "recents")) {
            assistant.bringTargetToFront()
        }
        // The key goes to press as given, not lowercased. An "error" in the result is reported as
        // an unknown key.
        return if (service.press(AssistantTools.optTrimmedString("key", json)).has("error")) {
            "Unknown key '${AssistantTools.optTrimmedString("key", json)}'."
        } else {
            "Pressed ${AssistantTools.optTrimmedString("key", json)}."
        }
    }

    /**
     * Needs the accessibility service. The direction is lowercased for swipeScreen and echoed back
     * as spoken.
     */
    private fun scrollScreen(arg: Any?): Any? {
        val json = arg as JSONObject
        AssistantTools.accessibilityService()
            ?: return assistant.accessibilityOffMessage
        assistant.bringTargetToFront()
        return if (assistant.swipeScreen(AssistantTools.optTrimmedString("direction", json).lowercase())) {
            "Scrolled ${AssistantTools.optTrimmedString("direction", json)}."
        } else {
            "Could not scroll."
        }
    }
}
