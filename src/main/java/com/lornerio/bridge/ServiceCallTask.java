/*
 * Defers an SMS or WhatsApp send through AssistantTools until invoke runs, and returns whatever
 * string the chosen tool method gives back.
 */
package com.lornerio.bridge;

import kotlin.jvm.functions.Function0;

public final class ServiceCallTask implements Function0<String> {
    public final int kind;
    public final AssistantTools tools;
    /**
     * Passed unchanged as the first argument of either send method; invoke does no checking of
     * number or text.
     */
    public final String number;
    public final String text;

    /**
     * The constructor takes kind last, unlike the field order.
     */
    public ServiceCallTask(AssistantTools tools, String number, String text, int kind) {
        this.kind = kind;
        this.tools = tools;
        this.number = number;
        this.text = text;
    }

    @Override
    public final String invoke() {
        // Kind 0 runs sendSms. Every other value runs sendWhatsApp with the same two
        // strings.
        switch (this.kind) {
            case 0:
                {
                    String number = this.number;
                    String text = this.text;
                    return this.tools.sendSms(number, text);
                }
            default:
                {
                    String number = this.number;
                    String text = this.text;
                    return this.tools.sendWhatsApp(number, text);
                }
        }
    }
}
