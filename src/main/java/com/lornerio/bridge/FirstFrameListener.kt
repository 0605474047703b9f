package com.lornerio.bridge

import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver

/** Logs how long the HUD took to its first frame, once. */
class FirstFrameListener(val activity: HudActivity, val startedAt: Long, val root: View) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        root.viewTreeObserver.removeOnPreDrawListener(this)
        BridgeService.log("hud: first frame after ${SystemClock.uptimeMillis() - startedAt} ms")
        return true
    }
}
