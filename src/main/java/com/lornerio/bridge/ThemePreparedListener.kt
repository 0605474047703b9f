package com.lornerio.bridge

import android.media.MediaPlayer

/** The theme is ready: start it, unless it was stopped meanwhile. */
class ThemePreparedListener(val activity: HudActivity) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        if (activity.player === mp) mp.start()
    }
}
