package com.lornerio.bridge

import android.app.Notification
import android.content.Context
import android.service.notification.StatusBarNotification

/** Turns a posted notification into a [MessageInfo]: the title is who wrote, the text the message. */
class NotificationMapper(private val context: Context) : (Any?) -> MessageInfo {
    override fun invoke(notification: Any?): MessageInfo {
        val sbn = notification as StatusBarNotification
        val extras = sbn.notification.extras
        val pm = context.packageManager
        val app = try {
            pm.getApplicationLabel(pm.getApplicationInfo(sbn.packageName, 0)).toString()
        } catch (e: Exception) {
            sbn.packageName
        }
        val reply = sbn.notification.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() }
        return MessageInfo(
            sbn.key, sbn.packageName, app,
            extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "",
            extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "",
            sbn.postTime, reply, MessageSource.NOTIFICATION,
        )
    }
}
