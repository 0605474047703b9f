package com.lornerio.bridge;

import org.json.JSONObject;

/** Checks the signed token ("sig") that comes with a licence server reply. */
public final class LicenceSignature {

    /**
     * The token's claims when its signature verifies and it names this device; null otherwise.
     * raw is the reply text the token came in; the signature covers the token's own payload.
     */
    public static JSONObject verify(String token, String device, String raw) {
        return LicenceToken.verifyToken(token, device, null);
    }
}
