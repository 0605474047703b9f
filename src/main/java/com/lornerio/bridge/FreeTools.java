package com.lornerio.bridge;

import kotlin.jvm.functions.Function1;

/** Tool filter while no verified pack is cached: every tool is open exactly when the licence check passed. */
public final class FreeTools implements Function1 {
    public final boolean has;

    public FreeTools(boolean has) {
        this.has = has;
    }

    @Override
    public final Object invoke(Object toolName) {
        return this.has;
    }
}
