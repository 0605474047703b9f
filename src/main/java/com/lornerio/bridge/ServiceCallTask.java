package com.lornerio.bridge;

import kotlin.jvm.functions.Function0;

public final class ServiceCallTask implements Function0<String> {
    public final int kind;
    public final AssistantTools this$0;
    public final String $number;
    public final String $text;

    public ServiceCallTask(AssistantTools assistantTools, String str, String str2, int kind) {
        this.kind = kind;
        this.this$0 = assistantTools;
        this.$number = str;
        this.$text = str2;
    }

    @Override
    public final String invoke() {
        // Kind 0 runs runCallTask. Every other value runs runServiceTask with the same two
        // strings.
        switch (this.kind) {
            case 0:
                {
                    String number = this.$number;
                    String text = this.$text;
                    return this.this$0.runCallTask(number, text);
                }
            default:
                {
                    String number = this.$number;
                    String text = this.$text;
                    return this.this$0.runServiceTask(number, text);
                }
        }
    }
}
