package com.lornerio.bridge

/** PcApi's reply to one page request: HTTP-style status, body type, body and extra headers. */
class ActionMessage(val status: Int, val type: String, val body: String, val headers: Map<String, String>)
