package com.lornerio.bridge

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/** Lets the page use the microphone while the app holds it. */
class HudChromeClient(val activity: HudActivity) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        activity.main.post(SessionRunnable(activity, 1, request))
    }
}
