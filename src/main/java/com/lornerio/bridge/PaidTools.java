package com.lornerio.bridge;

import java.util.Set;

import kotlin.jvm.functions.Function1;

/** Tool filter from the verified pack: every tool when all is set, otherwise every tool not in paid. */
public final class PaidTools implements Function1 {
    public final boolean all;
    public final Set<String> paid;

    public PaidTools(boolean all, Set<String> paid) {
        this.all = all;
        this.paid = paid;
    }

    @Override
    public final Object invoke(Object toolName) {
        return this.all || !this.paid.contains((String) toolName);
    }
}
