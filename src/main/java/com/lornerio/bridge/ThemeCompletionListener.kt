package com.lornerio.bridge

import android.media.MediaPlayer

/** The theme played to its end: release it. */
class ThemeCompletionListener(val activity: HudActivity) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        if (activity.player === mp) activity.stopThemeSound()
    }
}
