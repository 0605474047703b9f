package com.lornerio.bridge

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.assistant.FilteringSequence
import app.assistant.MappingSequence
import app.assistant.ToolResultMapper

/** Sees the phone's notifications while notification access is granted. */
class NotifListener : NotificationListenerService() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
    }

    /** Keeps every posted notification that is not an ongoing one in the message store. */
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (ToolResultMapper(2).invoke(sbn) == true) NotificationHub.storeNotification(NotificationMapper(this).invoke(sbn))
    }

    override fun onListenerDisconnected() {
        instance = null
        super.onListenerDisconnected()
    }

    companion object {
        @JvmField
        @Volatile
        var instance: NotifListener? = null

        /** The newest [limit] notifications still showing, newest first; ongoing ones are left out. */
        @JvmStatic
        fun recentNotifications(limit: Int): List<MessageInfo> {
            val listener = instance ?: return emptyList()
            val active = listener.activeNotifications ?: return emptyList()
            val messages: Sequence<*> =
                MappingSequence(FilteringSequence(active.asSequence(), true, ToolResultMapper(2)), NotificationMapper(listener))
            return messages.map { it as MessageInfo }.sortedByDescending { it.time }.take(limit).toList()
        }
    }
}
