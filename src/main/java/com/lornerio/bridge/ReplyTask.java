/*
 * Wraps one reply as a deferred call that returns a status line. It passes the stored message and
 * text, with the tools' context, to NotificationHub.sendReply and returns the error that comes
 * back, or a line naming the sender and app when the error is null. Both switch branches run this
 * same send, whatever the kind.
 */
package com.lornerio.bridge;

import kotlin.jvm.functions.Function0;

// Sends a reply to a message; falls back to a confirmation text when no result is returned.
public final class ReplyTask implements Function0<String> {
    public final int kind;
    public final AssistantTools tools;
    public final MessageInfo message;
    public final String text;

    public ReplyTask(AssistantTools tools, MessageInfo message, String text, int kind) {
        this.kind = kind;
        this.tools = tools;
        this.message = message;
        this.text = text;
    }

    @Override
    public final String invoke() {
        switch (this.kind) {
            case 0:
                {
                    AssistantTools tools = this.tools;
                    MessageInfo message = this.message;
                    String text = this.text;
                    NotifListener listener = NotifListener.instance;
                    // A null result means success: for a message from Ann on app Chat, the method
                    // returns Replied to Ann on Chat.
                    String error = NotificationHub.sendReply(tools.context, message, text);
                    return error == null ? "Replied to " + message.who + " on " + message.app + "." : error;
                }
            default:
                {
                    AssistantTools tools = this.tools;
                    MessageInfo message = this.message;
                    String text = this.text;
                    NotifListener listener = NotifListener.instance;
                    String error = NotificationHub.sendReply(tools.context, message, text);
                    return error == null ? "Replied to " + message.who + " on " + message.app + "." : error;
                }
        }
    }
}
