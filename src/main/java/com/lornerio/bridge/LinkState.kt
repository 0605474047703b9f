package com.lornerio.bridge

/** Where the PC link stands. */
enum class LinkState { OFF, CONNECTING, CONNECTED }
