package com.lornerio.bridge;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Stores the result a WebSiteBridge call hands back under its key, e.g. a site's signed-in flag. */
public final class PutCallback implements Function1 {
    public final Map results;
    public final Object key;

    public PutCallback(Map results, Object key) {
        this.results = results;
        this.key = key;
    }

    @Override
    public final Object invoke(Object result) {
        this.results.put(this.key, result);
        return Unit.INSTANCE;
    }
}
