package com.lornerio.bridge

/** PcApi's reply to one page request: HTTP-style status, body type, body and extra headers. */
class ActionMessage(val id: Int, val type: String, val value: String, val extras: Map<String, String>)
