package com.lornerio.bridge

import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.assistant.ToolResultMapper
import callbacks.Latch
import org.json.JSONObject

/** The message store, and replies to stored messages. */
object NotificationHub {
    /** Every message seen, keyed by app, sender and text, so one message seen twice is kept once. */
    private val store = LinkedHashMap<String, MessageInfo>()

    /** Each chat site's last signed-in check, filled by [WebSiteBridge.checkSignedIn]. */
    @JvmField
    val signedIn: MutableMap<Any?, Any?> = java.util.Collections.synchronizedMap(HashMap<Any?, Any?>())

    @JvmStatic
    fun storeNotification(message: MessageInfo) {
        val key = ToolResultMapper(3).invoke(Triple(message.pkg, message.who, message.text)) as String
        synchronized(store) {
            store.remove(key)
            store[key] = message
        }
    }

    /** The stored messages of [app] (all apps when blank), newest first. */
    @JvmStatic
    fun storedMessages(app: String): List<MessageInfo> {
        val all = synchronized(store) { store.values.toList() }
        return all.filter { app.isBlank() || it.app.contains(app, true) || it.pkg.contains(app, true) }
            .sortedByDescending { it.time }
    }

    /** Sends [text] as a reply to [message]; null when it was sent, else why not. */
    @JvmStatic
    fun sendReply(context: Context, message: MessageInfo, text: String): String? {
        val action: Notification.Action? = message.replyAction
        if (action != null) {
            val inputs = action.remoteInputs
            val results = Bundle()
            for (input in inputs) results.putCharSequence(input.resultKey, text)
            val fillIn = Intent()
            RemoteInput.addResultsToIntent(inputs, fillIn, results)
            return try {
                action.actionIntent.send(context, 0, fillIn)
                null
            } catch (e: Exception) {
                "Could not reply to ${message.who}: the notification is gone."
            }
        }
        // A chat pulled from a web site is answered through the site's page.
        val site = Site.values().firstOrNull { message.source == MessageSource.WEB && it.pkg == message.pkg }
        val activity = context as? HudActivity
        if (site == null || activity == null) return "The message from ${message.who} on ${message.app} cannot be answered from here."
        val sent = Latch()
        WebSiteBridge.INSTANCE.sendMessage(activity, site, message.who, text, sent)
        return if (sent.await(60_000L) == true) null else "Could not send to ${message.who} on ${message.app}."
    }

    /**
     * Pulls the chats of the signed-in web sites into the store: the site of [app] (checked first
     * when it was not pulled in the last minute), or with no app every site found signed in. A
     * site found signed out has its hidden page taken down.
     */
    @JvmStatic
    fun pullSites(activity: HudActivity, app: String) {
        val bridge = WebSiteBridge.INSTANCE
        val now = System.currentTimeMillis()
        val sites = Site.values().filter {
            if (app.isBlank()) signedIn[it] == true else app.contains(it.label, true) || it.app.contains(app, true)
        }
        for (site in sites) {
            if (now - ((WebSiteBridge.lastPullTimes[site] as Long?) ?: 0L) < 60_000L) continue
            bridge.checkSignedIn(activity, site, PutCallback(signedIn, site))
            if (signedIn[site] == true) {
                Latch().also { bridge.pullMessages(activity, site, it) }.await(60_000L)
            } else {
                WebSiteBridge.mainHandler.post(SessionRunnable(site, activity))
            }
        }
    }

    /** The read-messages tool: the newest stored messages, of the app named in "app" or of all. */
    @JvmStatic
    fun readMessages(tools: AssistantTools, json: JSONObject): String {
        val app = AssistantTools.optTrimmedString("app", json)
        (tools.context as? HudActivity)?.let { pullSites(it, app) }
        val messages = storedMessages(app).take(10)
        return when {
            messages.isEmpty() -> if (app.isBlank()) "No messages yet." else "No messages on $app yet."
            app.isBlank() -> messages.joinToString("\n", transform = { ToolResultMapper(13).invoke(it) as String })
            else -> "Messages on $app:\n" + messages.joinToString("\n", transform = { ToolResultMapper(7).invoke(it) as String })
        }
    }

    /**
     * The reply tool: finds the newest message from "who" (on "app" when given) and keeps the reply
     * "text" as the action waiting for his yes.
     */
    @JvmStatic
    fun replyToMessage(tools: AssistantTools, json: JSONObject): String {
        val who = AssistantTools.optTrimmedString("who", json)
        val text = AssistantTools.optTrimmedString("text", json)
        val app = AssistantTools.optTrimmedString("app", json)
        val message = storedMessages(app).firstOrNull { who.isNotBlank() && it.who.contains(who, true) }
        return when {
            text.isBlank() -> "What should I reply?"
            message == null -> "I have no message from ${who.ifBlank { "them" }} to reply to."
            else -> tools.rememberPendingAction(
                "Reply to ${message.who} on ${message.app}: \"$text\"",
                ReplyTask(tools, message, text, 0),
            )
        }
    }
}
