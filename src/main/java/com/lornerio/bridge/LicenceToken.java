package com.lornerio.bridge;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Licence token storage and verification. A token ("payloadB64.sigB64") is trusted only if its
 * SHA256withECDSA signature verifies against the key from {@link LicenceKeySource} and its device
 * id (and, when asked for, its nonce) match.
 */
public final class LicenceToken {

    /**
     * Built once for the class; verifyToken casts whatever getValue() returns to a PublicKey, so any
     * other type fails verification.
     */
    public static final Lazy keyProvider = LazyKt.lazy(new LicenceKeySource());

    /**
     * Alias of the single AES key in AndroidKeyStore. Renaming it makes sealKey create a fresh
     * key, and every value sealed earlier then unseals to "".
     */
    private static final String KEYSTORE_ALIAS = "rbt_lic_seal";
    /**
     * Only this prefix and "raw:" are accepted by unseal; anything else unseals to "".
     */
    private static final String SEAL_PREFIX = "v1:";

    /**
     * Seal a token for at-rest storage using an Android-Keystore AES-GCM key. If the keystore is
     * unusable we degrade to a "raw:"-marked plain value, which {@link #unseal} also accepts.
     */
    public static String seal(String plain) {
        if (StringsKt.isBlank(plain)) return "";
        javax.crypto.SecretKey key = sealKey();
        if (key == null) return "raw:" + plain;
        try {
            // The cipher is initialised without an IV, so it picks a fresh one on each call; that
            // IV is stored in front of the ciphertext.
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then ciphertext plus the 16-byte tag. unseal assumes a 12-byte IV, so a
            // 100-byte token seals to 12 + 100 + 16 = 128 bytes, or 171 unpadded Base64
            // characters.
            byte[] out = new byte[c.getIV().length + ct.length];
            System.arraycopy(c.getIV(), 0, out, 0, c.getIV().length);
            System.arraycopy(ct, 0, out, c.getIV().length, ct.length);
            // unseal must decode with these same URL-safe, unwrapped, unpadded flags.
            return SEAL_PREFIX + Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            return "raw:" + plain;
        }
    }

    /** Inverse of {@link #seal}. Returns "" if it cannot be recovered. */
    public static String unseal(String sealed) {
        if (sealed == null || StringsKt.isBlank(sealed)) return "";
        // Strips the 4-character "raw:" marker written by the fallback in seal.
        if (sealed.startsWith("raw:")) return sealed.substring(4);
        if (!sealed.startsWith(SEAL_PREFIX)) return "";
        javax.crypto.SecretKey key = sealKey();
        if (key == null) return "";
        try {
            byte[] data = Base64.decode(sealed.substring(SEAL_PREFIX.length()), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the tag is 128 bits. Data shorter than 12 bytes
            // throws and yields "".
            c.init(javax.crypto.Cipher.DECRYPT_MODE, key, new javax.crypto.spec.GCMParameterSpec(128, data, 0, 12));
            // doFinal checks the tag, so altered bytes or a different key throw here and yield "".
            byte[] pt = c.doFinal(data, 12, data.length - 12);
            return new String(pt, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the existing key, or creates one under the alias on first use. Returns null on any
     * keystore error so that seal and unseal fall back.
     */
    public static javax.crypto.SecretKey sealKey() {
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded with null before it can be queried.
            ks.load(null);
            java.security.Key k = ks.getKey(KEYSTORE_ALIAS, null);
            if (k instanceof javax.crypto.SecretKey) return (javax.crypto.SecretKey) k;
            javax.crypto.KeyGenerator kg = javax.crypto.KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // These settings must match the "AES/GCM/NoPadding" cipher used by seal and unseal, or
            // Cipher.init fails.
            kg.init(new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            return kg.generateKey();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Verify {@code token} ("payloadB64.sigB64"): signature against the provided key, and
     * that its device id matches {@code expectDevice}. If {@code expectNonce} is non-null it must
     * match the token's nonce. Returns the payload, or null if any check fails.
     */
    public static JSONObject verifyToken(String token, String expectDevice, String expectNonce) {
        if (token == null || StringsKt.isBlank(token)) return null;
        int dot = token.indexOf('.');
        // Base64url text contains no '.', so the first dot is the only separator. "abc." and
        // ".abc" are rejected.
        if (dot <= 0 || dot >= token.length() - 1) return null;
        final String payloadB64 = token.substring(0, dot);
        final byte[] sig;
        try {
            sig = Base64.decode(token.substring(dot + 1), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // Any exception during verification, such as a bad key or a malformed signature,
            // leaves this false, and the method returns null.
            final boolean[] ok = {false};
            try {
                byte[] sigBytes = sig;
                java.security.PublicKey publicKey = (java.security.PublicKey) keyProvider.getValue();
                java.security.Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(publicKey);
                // The signature covers the Base64 payload text exactly as received, not the
                // decoded JSON bytes.
                verifier.update(payloadB64.getBytes(Charsets.UTF_8));
                ok[0] = verifier.verify(sigBytes);
            } catch (Exception ignored) { }
            if (!ok[0]) return null;
        } catch (Exception e) { return null; }

        final JSONObject payload;
        try {
            // The payload is decoded only after the signature has passed.
            byte[] pieces = Base64.decode(payloadB64, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            payload = new JSONObject(new String(pieces, StandardCharsets.UTF_8));
        } catch (Exception e) { return null; }
        // A null expectDevice never matches, so every token is rejected.
        if (!payload.optString("d").equals(expectDevice)) return null;
        // A null expectNonce skips this check for cached tokens. refreshPack passes the nonce it
        // just sent.
        if (expectNonce != null && !payload.optString("n").equals(expectNonce)) return null;
        return payload;
    }

}
