package com.lornerio.bridge

/** Where a message came from: a posted notification, or a chat pulled from a web site. */
enum class MessageSource { NOTIFICATION, WEB }
