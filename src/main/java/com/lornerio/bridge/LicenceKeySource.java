package com.lornerio.bridge;

import kotlin.jvm.functions.Function0;

/**
 * Gives the public key that licence tokens are signed against (read once, through
 * LicenceToken.keyProvider). No key is held in this source tree, so it gives null and every token
 * fails verification: the licence checks fail closed.
 */
public final class LicenceKeySource implements Function0 {
    @Override
    public final Object invoke() {
        return null;
    }
}
