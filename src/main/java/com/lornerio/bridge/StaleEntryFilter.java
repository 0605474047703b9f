package com.lornerio.bridge;

import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

// True for entries whose stored time is more than 90s before now.
public final class StaleEntryFilter implements Function1<Map.Entry<?, ?>, Boolean> {
    public final long now;

    public StaleEntryFilter(long now) {
        this.now = now;
    }

    @Override
    public final Boolean invoke(Map.Entry<?, ?> entry) {
        long storedAt = ((Number) ((Pair) entry.getValue()).getFirst()).longValue();
        // Exactly 90s is not stale. With now 200000 and a stored 110000, the difference is 90000,
        // so the result is false.
        return this.now - storedAt > 90000L;
    }
}
