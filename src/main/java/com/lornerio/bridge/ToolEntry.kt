package com.lornerio.bridge

import org.json.JSONObject

/**
 * One tool the model may call: its declaration (name, description, JSON-schema parameters), the
 * handler that runs it with the call's arguments, and whether it skips the plan gate.
 */
class ToolEntry(
    @JvmField val name: String,
    @JvmField val description: String,
    @JvmField val parameters: JSONObject,
    @JvmField val callback: (Any?) -> Any?,
    @JvmField val ungated: Boolean,
)
