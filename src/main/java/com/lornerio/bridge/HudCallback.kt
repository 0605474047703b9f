package com.lornerio.bridge

import android.content.Intent

/**
 * HudActivity's no-argument callbacks, by kind: 0 the Live session, 1 the Live service's stop,
 * 2 the Live session has closed, 3 the speech controller, 4 whether launch extras apply.
 */
class HudCallback<T>(val activity: HudActivity, val kind: Int) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = when (kind) {
        0 -> activity.live
        1 -> { activity.main.post(HudTextTask(activity, "{\"type\":\"stop\"}", 13)); Unit }
        2 -> { if (LiveService.instance != null) LiveService.stop(activity); Unit }
        3 -> activity.voice
        // An intent replayed from the recents list carries stale extras.
        else -> (activity.intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
    } as T
}
