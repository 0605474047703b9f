package com.lornerio.bridge

import android.content.Context

/** The message store, and replies to stored messages. */
object NotificationHub {
    @JvmStatic
    fun storeNotification(message: MessageInfo): Unit = TODO("[messages]")

    /** Sends [text] as a reply to [message]; null when it was sent, else why not. */
    @JvmStatic
    fun sendReply(context: Context, message: MessageInfo, text: String): String? = TODO("[messages]")
}
