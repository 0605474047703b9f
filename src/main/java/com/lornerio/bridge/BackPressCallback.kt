package com.lornerio.bridge

import android.webkit.ValueCallback

/** Back on the terminal page: closes its setup screen when that shows, else moves the app to the back. */
class BackPressCallback(kind: Int, val activity: HudActivity) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        if (value == "\"1\"") {
            activity.runJs("document.getElementById('setup').style.display='none'")
        } else {
            activity.moveTaskToBack(true)
        }
    }
}
