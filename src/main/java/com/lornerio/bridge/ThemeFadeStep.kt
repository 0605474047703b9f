package com.lornerio.bridge

import android.media.MediaPlayer

/** One of the 12 steps of [HudActivity.fadeOutTheme]; the last one stops the theme. */
class ThemeFadeStep(val token: Int, val activity: HudActivity, val mp: MediaPlayer, val startVolume: Float, val step: Int) : Runnable {
    override fun run() {
        // A newer fade or a stop bumped the token: this step is void.
        if (token != activity.themeToken || activity.player !== mp) return
        if (step >= 12) {
            activity.stopThemeSound()
            return
        }
        val volume = startVolume * (12 - step) / 12f
        try { mp.setVolume(volume, volume) } catch (e: Exception) {}
    }
}
