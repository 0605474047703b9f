package com.lornerio.bridge;

import kotlin.jvm.functions.Function0;

public final class TaskSupplier implements Function0<String> {
    public final int kind;
    public final AssistantTools tools;
    public final String name;

    public TaskSupplier(AssistantTools tools, String name, int kind) {
        this.kind = kind;
        this.tools = tools;
        this.name = name;
    }

    @Override
    public final String invoke() {
        // Kind 0 and every unknown kind run replyInOpenChat. Kind 1 places the call, passing the same
        // number as both arguments of placeCall (number and label).
        switch (this.kind) {
            case 0:
                return this.tools.replyInOpenChat(this.name);
            case 1:
                {
                    AssistantTools tools = this.tools;
                    String name = this.name;
                    return tools.placeCall(name, name);
                }
            default:
                return this.tools.replyInOpenChat(this.name);
        }
    }
}
