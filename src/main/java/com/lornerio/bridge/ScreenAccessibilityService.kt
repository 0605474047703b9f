package com.lornerio.bridge

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import org.json.JSONObject

/**
 * Reads and drives the screen while Lornerio is on under Accessibility. Each action answers as
 * JSON, with an "error" key when it failed.
 */
class ScreenAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent): Unit = TODO("[screen]")

    override fun onInterrupt() {}

    fun tap(x: Int, y: Int): JSONObject = TODO("[screen]")

    /** Presses a key by name: back, home, recents, enter, endcall... */
    fun press(key: String): JSONObject = TODO("[screen]")

    /** Types into the focused field; [replace] sets the whole text instead of adding to it. */
    fun type(text: String, replace: Boolean = false): JSONObject = TODO("[screen]")

    fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): JSONObject = TODO("[screen]")

    /** The screen as a PNG in "png_b64". */
    fun screenshotB64(): JSONObject = TODO("[screen]")

    /** Starts recording what he does, for a taught routine. */
    fun watchStart(): JSONObject = TODO("[screen]")

    /** The recorded steps in "events"; [stop] ends the recording. */
    fun watchPoll(stop: Boolean): JSONObject = TODO("[screen]")

    companion object {
        @JvmField
        @Volatile
        var instance: ScreenAccessibilityService? = null
    }
}
