package com.lornerio.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import a0.Prefs;
import b0.LatchRelease;
import app.assistant.ToolResultMapper;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the signed tool pack for this device, caches it (sealed + timestamped) and verifies it
 * with {@link LicenceToken}.
 */
public final class LicenceManager {

    /**
     * Volatile so that threads calling entitlements see the last time a refresh was started.
     */
    public static volatile long lastFetchMillis;
    public static final d1.s_2 httpClient;
    public static final d1.o_2 jsonType;

    static {
        d1.r_2 builder = new d1.r_2();
        builder.b(8L);
        builder.c(12L, TimeUnit.SECONDS);
        httpClient = new d1.s_2(builder);
        jsonType = l1.d_2.q("application/json; charset=utf-8");
    }

    /** Stored pack whose token verifies for this device; null when missing, older than 7 days or unverified. */
    public static JSONObject cachedPack(Context ctx, Prefs prefs) {
        // unseal returns "" for unreadable or unknown values, so these count as having no pack.
        String token = LicenceToken.unseal(prefs.getString("pack_token", ""));
        if (c1.j_2.j0(token)) return null;
        // 7 days is 604,800,000 ms. A missing "pack_at" reads as 0, so the pack counts as expired.
        if (System.currentTimeMillis() - ((SharedPreferences) prefs.store).getLong("pack_at", 0L) >= 7L * 24 * 60 * 60 * 1000) return null; // 7 days or older: fail closed
        JSONObject claims = null;
        // verify the full signed token (payload + device; expectNonce=null = not a fresh activation)
        String device = LicenceConfig.deviceId(ctx);
        claims = LicenceToken.verifyToken(token, device, null);
        // A verified token without a "pack" object still counts as no pack.
        return claims == null ? null : claims.optJSONObject("pack");
    }

    /**
     * Entitlements for this moment: the verified pack when present (tools, descriptions, prompt),
     * else the licence check alone, with a background refresh started at most every 30 s.
     */
    public static androidx.emoji2.text.s_2 entitlements(HudActivity activity, Prefs prefs) {
        JSONObject pack = cachedPack(activity, prefs);
        if (pack == null) {
            long now = System.currentTimeMillis();
            // lastFetchMillis starts at 0, so the first miss always starts a fetch. It is set
            // before the thread starts, so calls in the next 30 s skip the fetch even if that
            // thread fails.
            if (now - lastFetchMillis >= 30_000) {
                lastFetchMillis = now;
                new Thread(new BridgeTask3(activity, 7, prefs)).start();
            }
            boolean has = LicenceConfig.hasLicence(LicenceConfig.INSTANCE, activity, prefs) || prefs.allowance() > 0;
            return new androidx.emoji2.text.s_2(new FreeTools(has), new ToolResultMapper(4), "");
        }
        boolean all = pack.optBoolean("all");
        JSONArray paid = pack.optJSONArray("paid");
        // A missing "paid" list or "desc" object becomes empty instead of null.
        if (paid == null) paid = new JSONArray();
        java.util.HashSet<String> paidSet = new java.util.HashSet<>();
        for (int i = 0, n = paid.length(); i < n; i++) paidSet.add(paid.optString(i));
        JSONObject desc = pack.optJSONObject("desc");
        if (desc == null) desc = new JSONObject();
        return new androidx.emoji2.text.s_2(new PaidTools(all, paidSet), new LatchRelease(5, desc), pack.optString("prompt"));
    }

    /** Re-fetch when forced, stale (6 h or older) or missing; stored only if signature, device and nonce verify. */
    public static void refreshPack(Context ctx, Prefs prefs, boolean force) {
        long age = System.currentTimeMillis() - ((SharedPreferences) prefs.store).getLong("pack_at", 0L);
        // The fetch is skipped only when not forced, younger than 6 h (21,600,000 ms) and the
        // cache still verifies. Between 6 h and 7 days the old pack keeps serving while a refresh
        // runs.
        if (!force && age < 6 * 60 * 60 * 1000 && cachedPack(ctx, prefs) != null) return;
        String device = LicenceConfig.deviceId(ctx);
        // 16 random bytes encode to 22 Base64url characters. A reply must echo this nonce, so a
        // replayed older token fails verification.
        byte[] nonceBytes = new byte[16];
        new SecureRandom().nextBytes(nonceBytes);
        String nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        JSONObject body;
        try {
            body = new JSONObject().put("device", device).put("product", "phone").put("nonce", nonce);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        d1.u_2 reqB = new d1.u_2();
        String row = LicenceConfig.apiBase; if (c1.j_2.j0(row)) row = "https://licence.example";
        reqB.d(row + "/v1/toolpack");
        reqB.c("POST", l1.d_2.j(body.toString(), jsonType));
        d1.v_2 req = reqB.a();
        try (d1.y_2 resp = new h1.j_2(httpClient, req, false).e()) {
            JSONObject json;
            try {
                json = new JSONObject(resp.g != null ? resp.g.x() : "");
            } catch (Exception e) {
                // An unparsable body returns here and leaves the stored pack untouched.
                return;
            }
            String token = json.optString("sig");
            JSONObject claims = LicenceToken.verifyToken(token, device, nonce);
            if (claims != null && claims.optJSONObject("pack") != null) {
                // The token and its timestamp are written only after signature, device and nonce
                // all verify.
                prefs.putString("pack_token", LicenceToken.seal(token)); // keystore-sealed at rest
                prefs.putLong("pack_at", System.currentTimeMillis());
            }
        } catch (Exception e) {
            // I/O failures keep the old pack; anything else propagates
            if (!(e instanceof IOException)) {
                throw e;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
