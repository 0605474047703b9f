package com.lornerio.bridge

/** HudActivity's posted work, by kind: 0 start-up work, 3 reopen the mic, 5 start Live. */
class HudTask(val activity: HudActivity, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Bring a saved licence up to date and show it.
                if (activity.prefs.licenceKey().isBlank()) return
                val status = try { LicenceConfig.refresh(activity, activity.prefs) } catch (e: Exception) { return }
                activity.runJs("hud.onLicence(${status.toJson()})")
            }
            3 -> activity.startVoiceInput()
            else -> activity.handleLiveCommand("{\"type\":\"start\"}")
        }
    }
}
