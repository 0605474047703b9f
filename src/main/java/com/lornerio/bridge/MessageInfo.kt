package com.lornerio.bridge

import android.app.Notification

/** One message: a posted notification, or a chat row pulled from a web site. */
class MessageInfo(
    @JvmField val id: String,
    @JvmField val pkg: String,
    @JvmField val app: String,
    @JvmField val who: String,
    @JvmField val text: String,
    @JvmField val time: Long,
    /** The notification's action that takes typed input; null when there is none. */
    @JvmField val replyAction: Notification.Action?,
    @JvmField val source: MessageSource,
) {
    /** Whether a reply can go through the notification itself. */
    val replyable: Boolean
        get() = replyAction != null
}
