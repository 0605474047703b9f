package com.lornerio.bridge;

import kotlin.jvm.functions.Function0;

// Sends a reply to a message; falls back to a confirmation text when no result is returned.
public final class ReplyTask implements Function0<String> {
    public final int kind;
    public final AssistantTools this$0;
    public final MessageInfo $s;
    public final String $tail;

    public ReplyTask(AssistantTools assistantTools, MessageInfo messageInfo, String str, int kind) {
        this.kind = kind;
        this.this$0 = assistantTools;
        this.$s = messageInfo;
        this.$tail = str;
    }

    @Override
    public final String invoke() {
        // Every kind value takes the same reply path. A non-null string from sendReply is returned
        // in place of the confirmation.
        switch (this.kind) {
            case 0:
                {
                    AssistantTools tools = this.this$0;
                    MessageInfo message = this.$s;
                    String tail = this.$tail;
                    NotifListener listener = NotifListener.instance;
                    String it = NotificationHub.sendReply(tools.context, message, tail);
                    return it == null ? "Replied to " + message.who + " on " + message.app + "." : it;
                }
            default:
                {
                    AssistantTools tools = this.this$0;
                    MessageInfo message = this.$s;
                    String tail = this.$tail;
                    NotifListener listener = NotifListener.instance;
                    String it = NotificationHub.sendReply(tools.context, message, tail);
                    return it == null ? "Replied to " + message.who + " on " + message.app + "." : it;
                }
        }
    }
}
