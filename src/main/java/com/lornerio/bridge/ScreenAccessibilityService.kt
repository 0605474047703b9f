package com.lornerio.bridge

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Reads and drives the screen while Lornerio is on under Accessibility. Each action answers as
 * JSON, with an "error" key when it failed.
 */
class ScreenAccessibilityService : AccessibilityService() {

    /** The events seen since [watchStart], while watching. */
    private val watched = JSONArray()

    @Volatile
    private var watching = false

    /** The last app other than Lornerio and the system UI that came to the front. */
    @Volatile
    var lastApp = ""

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: ""
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && pkg.isNotBlank() &&
            pkg != packageName && pkg != "com.android.systemui"
        ) lastApp = pkg
        if (watching) record(event, pkg)
        if (pkg == "com.google.android.youtube" &&
            getSharedPreferences("bridge", Context.MODE_PRIVATE).getBoolean("ad_skip", false)
        ) {
            // The ad skipper: press YouTube's "Skip ad" button as soon as it shows.
            val skip = findNode { n -> SKIP.matches(label(n)) }
            if (skip != null) click(skip)
        }
    }

    override fun onInterrupt() {}

    /** One watched event, in the shape `/api/train/stop` turns into steps. */
    private fun record(event: AccessibilityEvent, pkg: String) {
        val ev = JSONObject().put("pkg", pkg)
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> ev.put("kind", "app")
            AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                val source = event.source
                val r = Rect()
                source?.getBoundsInScreen(r)
                ev.put("kind", "tap").put("text", event.text.joinToString(" ").trim())
                    .put("desc", event.contentDescription?.toString() ?: "")
                    .put("rid", source?.viewIdResourceName ?: "").put("x", r.centerX()).put("y", r.centerY())
            }
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> {
                // What goes into a password box is never kept.
                if (event.isPassword) return
                ev.put("kind", "type").put("text", event.text.joinToString("")).put("rid", event.source?.viewIdResourceName ?: "")
            }
            else -> return
        }
        synchronized(watched) { watched.put(ev) }
    }

    fun tap(x: Int, y: Int): JSONObject = gesture(Path().apply { moveTo(x.toFloat(), y.toFloat()) }, 60L)

    /** Presses a key by name: back, home, recents, enter or endcall. */
    fun press(key: String): JSONObject {
        val action = when (key.trim().lowercase()) {
            "back" -> GLOBAL_ACTION_BACK
            "home" -> GLOBAL_ACTION_HOME
            "recents" -> GLOBAL_ACTION_RECENTS
            "enter" -> {
                val field = findNode { it.isEditable && it.isFocused }
                    ?: return failure("no_field", "No text box is focused.")
                if (Build.VERSION.SDK_INT < 30) return failure("unsupported", "Enter needs Android 11 or newer.")
                return done(field.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id), "Enter was refused.")
            }
            "endcall" -> {
                val button = findNode { n -> END_CALL.matches(label(n)) }
                    ?: return failure("no_call", "There is no end call button on the screen.")
                return done(click(button), "The end call button did not respond.")
            }
            else -> return failure("unknown_key", "Unknown key '$key'.")
        }
        return done(performGlobalAction(action), "Android refused the $key key.")
    }

    /** Types into the focused field (its text becomes [text]); [submit] presses enter after. */
    fun type(text: String, submit: Boolean = false): JSONObject {
        val field = findNode { it.isEditable && it.isFocused }
            ?: return failure("no_field", "No text box is focused.")
        val args = Bundle()
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        if (!field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) return failure("refused", "The text box did not take the text.")
        return if (submit) press("enter") else done(true, "")
    }

    fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): JSONObject =
        gesture(Path().apply { moveTo(x1.toFloat(), y1.toFloat()); lineTo(x2.toFloat(), y2.toFloat()) }, durationMs)

    /** The screen as a PNG in "png_b64". */
    fun screenshotB64(): JSONObject {
        if (Build.VERSION.SDK_INT < 30) return failure("unsupported", "Screenshots need Android 11 or newer.")
        val latch = CountDownLatch(1)
        var shot: Bitmap? = null
        var code = 0
        takeScreenshot(Display.DEFAULT_DISPLAY, { it.run() }, object : TakeScreenshotCallback {
            override fun onSuccess(result: ScreenshotResult) {
                shot = Bitmap.wrapHardwareBuffer(result.hardwareBuffer, result.colorSpace)?.copy(Bitmap.Config.ARGB_8888, false)
                result.hardwareBuffer.close()
                latch.countDown()
            }

            override fun onFailure(errorCode: Int) {
                code = errorCode
                latch.countDown()
            }
        })
        if (!latch.await(5, TimeUnit.SECONDS)) return failure("timeout", "The screenshot did not come in time.")
        val bitmap = shot ?: return failure("screenshot", "Android refused the screenshot (code $code).")
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return JSONObject().put("ok", true).put("width", bitmap.width).put("height", bitmap.height)
            .put("png_b64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
    }

    /** Starts recording what he does, for a taught routine. */
    fun watchStart(): JSONObject {
        synchronized(watched) { while (watched.length() > 0) watched.remove(0) }
        watching = true
        return JSONObject().put("ok", true)
    }

    /** The recorded steps in "events"; [stop] ends the recording. */
    fun watchPoll(stop: Boolean): JSONObject {
        if (stop) watching = false
        val events = synchronized(watched) { JSONArray(watched.toString()) }
        return JSONObject().put("ok", true).put("watching", watching).put("events", events)
    }

    private fun gesture(path: Path, durationMs: Long): JSONObject = try {
        val stroke = GestureDescription.StrokeDescription(path, 0L, durationMs.coerceAtLeast(1L))
        done(dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), null, null), "Android refused the gesture.")
    } catch (e: IllegalArgumentException) {
        failure("bad_gesture", e.message ?: "Those points are off the screen.")
    }

    /** The first node of the active window, depth first, that [match] accepts. */
    fun findNode(match: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        val stack = ArrayDeque<AccessibilityNodeInfo>()
        stack.addLast(rootInActiveWindow ?: return null)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (match(node)) return node
            for (i in node.childCount - 1 downTo 0) node.getChild(i)?.let { stack.addLast(it) }
        }
        return null
    }

    companion object {
        @JvmField
        @Volatile
        var instance: ScreenAccessibilityService? = null

        private val SKIP = Regex("(?i)skip( ads?)?")
        private val END_CALL = Regex("(?i)(end call|hang up|end)")

        /** Its text, else its content description. */
        @JvmStatic
        fun label(node: AccessibilityNodeInfo): String =
            (node.text?.toString() ?: "").ifBlank { node.contentDescription?.toString() ?: "" }.trim()

        /** Clicks the node, or the nearest clickable node that holds it. */
        @JvmStatic
        fun click(node: AccessibilityNodeInfo): Boolean {
            var n: AccessibilityNodeInfo? = node
            while (n != null && !n.isClickable) n = n.parent
            return (n ?: node).performAction(AccessibilityNodeInfo.ACTION_CLICK)
        }

        private fun done(ok: Boolean, why: String): JSONObject =
            if (ok) JSONObject().put("ok", true) else failure("refused", why)

        private fun failure(error: String, message: String): JSONObject =
            JSONObject().put("error", error).put("message", message)
    }
}
