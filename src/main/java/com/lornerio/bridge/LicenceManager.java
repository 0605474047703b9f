package com.lornerio.bridge;

import android.content.Context;
import android.util.Base64;

import app.assistant.ToolResultMapper;
import b0.LatchRelease;
import settings.Prefs;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Triple;
import kotlin.text.StringsKt;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Fetches the signed tool pack for this device, caches it (sealed + timestamped) and verifies it
 * with {@link LicenceToken}.
 */
public final class LicenceManager {

    /**
     * Volatile so that threads calling entitlements see the last time a refresh was started.
     */
    public static volatile long lastFetchMillis;
    public static final OkHttpClient httpClient;
    public static final MediaType jsonType;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(8L, TimeUnit.SECONDS);
        builder.readTimeout(12L, TimeUnit.SECONDS);
        httpClient = builder.build();
        jsonType = MediaType.get("application/json; charset=utf-8");
    }

    /** Stored pack whose token verifies for this device; null when missing, older than 7 days or unverified. */
    public static JSONObject cachedPack(Context ctx, Prefs prefs) {
        // unseal returns "" for unreadable or unknown values, so these count as having no pack.
        String token = LicenceToken.unseal(prefs.getString("pack_token", ""));
        if (StringsKt.isBlank(token)) return null;
        // 7 days is 604,800,000 ms. A missing "pack_at" reads as 0, so the pack counts as expired.
        if (System.currentTimeMillis() - prefs.sharedPrefs.getLong("pack_at", 0L) >= 7L * 24 * 60 * 60 * 1000) return null; // 7 days or older: fail closed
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
    public static Triple entitlements(HudActivity activity, Prefs prefs) {
        JSONObject pack = cachedPack(activity, prefs);
        if (pack == null) {
            long now = System.currentTimeMillis();
            // lastFetchMillis starts at 0, so the first miss always starts a fetch. It is set
            // before the thread starts, so calls in the next 30 s skip the fetch even if that
            // thread fails.
            if (now - lastFetchMillis >= 30_000) {
                lastFetchMillis = now;
                new Thread(new SessionRunnable(activity, 7, prefs)).start();
            }
            boolean has = LicenceConfig.isLicensed(activity, prefs) || prefs.trialLeft() > 0;
            return new Triple(new FreeTools(has), new ToolResultMapper(4), "");
        }
        boolean all = pack.optBoolean("all");
        JSONArray paid = pack.optJSONArray("paid");
        // A missing "paid" list or "desc" object becomes empty instead of null.
        if (paid == null) paid = new JSONArray();
        java.util.HashSet<String> paidSet = new java.util.HashSet<>();
        for (int i = 0, n = paid.length(); i < n; i++) paidSet.add(paid.optString(i));
        JSONObject desc = pack.optJSONObject("desc");
        if (desc == null) desc = new JSONObject();
        return new Triple(new PaidTools(all, paidSet), new LatchRelease(5, desc), pack.optString("prompt"));
    }

    /** Re-fetch when forced, stale (6 h or older) or missing; stored only if signature, device and nonce verify. */
    public static void refreshPack(Context ctx, Prefs prefs, boolean force) {
        long age = System.currentTimeMillis() - prefs.sharedPrefs.getLong("pack_at", 0L);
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
        Request.Builder reqB = new Request.Builder();
        String row = LicenceConfig.baseUrl; if (StringsKt.isBlank(row)) row = "https://licence.example";
        reqB.url(row + "/v1/toolpack");
        reqB.method("POST", RequestBody.create(body.toString(), jsonType));
        Request req = reqB.build();
        try (Response resp = httpClient.newCall(req).execute()) {
            JSONObject json;
            try {
                json = new JSONObject(resp.body() != null ? resp.body().string() : "");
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
        } catch (IOException e) {
            // I/O failures keep the old pack; anything else propagates
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
