package com.lornerio.bridge

import org.json.JSONObject

/** Opens the confirmed locks, once he says yes. */
class DeviceActionTask(
    private val targets: List<JSONObject>,
    private val pct: Int?,
    private val rgb: IntArray?,
    private val temp: Int?,
) : () -> String {
    override fun invoke(): String = AssistantTools.switchDevices(pct, rgb, temp, ArrayList(targets), "open")
}
