package com.lornerio.bridge

import android.content.Context
import android.net.Uri
import android.provider.Settings
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import settings.Prefs
import java.io.IOException

/**
 * The licence server and the licence state it gives this device. Java callers reach every member
 * both statically and through INSTANCE.
 */
object LicenceConfig {

    /** The licence server; the launch extra "licence_url" points it elsewhere. */
    @JvmField
    var baseUrl: String = "https://licence.example"

    /** What the app says when the licence server can't be reached. */
    const val OFFLINE_MSG = "Could not reach the licence server. Check the internet and try again."

    /** This device's id as the licence server knows it. */
    @JvmStatic
    fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.takeUnless { it.isBlank() } ?: "unknown"

    /**
     * The signed licence stored for this device, when its signature verifies; null otherwise. The
     * token is kept sealed under "lic_token".
     */
    private fun licenceClaims(context: Context, prefs: Prefs): JSONObject? =
        LicenceToken.verifyToken(LicenceToken.unseal(prefs.getString("lic_token", "")), deviceId(context), null)

    /** The licence state last stored, without asking the server. */
    @JvmStatic
    fun status(context: Context, prefs: Prefs): PlanStatus {
        val claims = licenceClaims(context, prefs)
        val licensed = isLicensed(context, prefs)
        val trialLeft = prefs.trialLeft()
        val state = when {
            licensed -> "licensed"
            trialLeft != 0 -> "trial"
            else -> "expired"
        }
        val info = try {
            JSONObject(prefs.getString("lic_info", "{}"))
        } catch (e: Exception) {
            JSONObject()
        }
        return PlanStatus(
            state, claims?.optString("plan") ?: "", claims?.optLong("exp") ?: 0L, trialLeft,
            prefs.sharedPrefs.getInt("trial_total", 2), prefs.sharedPrefs.getBoolean("lic_online", false),
            prefs.getString("lic_msg", ""), claims?.optBoolean("renews") ?: false, info,
        )
    }

    /** Asks the server for the licence state, stores it and returns it. */
    @JvmStatic
    fun refresh(context: Context, prefs: Prefs): PlanStatus {
        val edit = prefs.sharedPrefs.edit()
        try {
            val sent = JSONObject().put("key", prefs.licenceKey()).put("device", deviceId(context)).put("product", "phone")
            val (reply, raw) = post("/v1/check", sent)
            if (reply.optBoolean("ok") && verify(context, prefs, reply, raw)) {
                // Trial counts are taken only from a reply whose signature verified.
                if (reply.has("trial_left")) edit.putInt("trial_left", reply.optInt("trial_left"))
                if (reply.has("trial_total")) edit.putInt("trial_total", reply.optInt("trial_total"))
            } else {
                // A refused or unverified answer drops the stored licence: the check fails closed.
                edit.remove("lic_token")
                    .putString("lic_status", if (reply.optBoolean("ok")) "untrusted" else reply.optString("code", "error"))
            }
            reply.optJSONObject("info")?.let { edit.putString("lic_info", it.toString()) }
            edit.putBoolean("lic_online", true).putLong("lic_checked", System.currentTimeMillis())
                .putString("lic_msg", reply.optString("msg"))
        } catch (e: OfflineException) {
            edit.putBoolean("lic_online", false).putString("lic_msg", OFFLINE_MSG)
        }
        edit.commit()
        return status(context, prefs)
    }

    /** Whether a verified licence for this device is stored, active and not past its expiry. */
    @JvmStatic
    fun isLicensed(context: Context, prefs: Prefs): Boolean {
        val claims = licenceClaims(context, prefs) ?: return false
        val expiresAt = claims.optLong("exp")
        return claims.optString("st") == "active" && (expiresAt == 0L || expiresAt > System.currentTimeMillis())
    }

    /** The licence server's page where this device buys the given plan. */
    @JvmStatic
    fun purchaseUrl(context: Context, plan: String): String =
        Uri.parse(baseUrl).buildUpon().appendPath("buy")
            .appendQueryParameter("plan", plan).appendQueryParameter("device", deviceId(context))
            .build().toString()

    /** Activates a licence key on this device; the server's reply ({ok, code, msg, ...}). */
    @JvmStatic
    fun activate(context: Context, prefs: Prefs, key: String): JSONObject {
        val entered = key.trim()
        if (entered.isBlank()) return JSONObject().put("ok", false).put("code", "key_format").put("msg", "Paste your licence key first.")
        val reply = try {
            val (reply, raw) = post("/v1/activate", JSONObject().put("key", entered).put("device", deviceId(context)).put("product", "phone"))
            prefs.putBoolean("lic_online", true)
            if (reply.optBoolean("ok") && !verify(context, prefs, reply, raw)) {
                JSONObject().put("ok", false).put("code", "untrusted").put("msg", "Could not verify your plan securely. Please try again.")
            } else {
                reply
            }
        } catch (e: OfflineException) {
            prefs.putBoolean("lic_online", false)
            JSONObject().put("ok", false).put("code", "offline").put("msg", OFFLINE_MSG)
        }
        // Only a key the server accepted (and signed for) is kept.
        if (reply.optBoolean("ok")) prefs.putString("licence_key", entered)
        prefs.putString("lic_msg", reply.optString("msg"))
        return reply
    }

    /** Whether a server reply (and its raw text) carries a valid signed licence, stored when it does. */
    @JvmStatic
    fun verify(context: Context, prefs: Prefs, reply: JSONObject, raw: String): Boolean {
        val token = reply.optString("sig")
        val claims = LicenceToken.verifyToken(token, deviceId(context), null) ?: return false
        prefs.sharedPrefs.edit().putString("lic_token", LicenceToken.seal(token)).putString("lic_status", claims.optString("st"))
            .putLong("lic_checked", System.currentTimeMillis()).commit()
        return true
    }

    /** POSTs body to path on the server: the parsed reply and its raw text. */
    @JvmStatic
    @Throws(OfflineException::class)
    fun post(path: String, body: JSONObject): Pair<JSONObject, String> {
        val base = baseUrl.trim().trimEnd('/').ifBlank { "https://licence.example" }
        val request = Request.Builder().url(base + path).post(body.toString().toRequestBody(LicenceManager.jsonType)).build()
        val raw = try {
            LicenceManager.httpClient.newCall(request).execute().use { it.body?.string() ?: "" }
        } catch (e: IOException) {
            throw OfflineException(OFFLINE_MSG)
        }
        val reply = try {
            JSONObject(raw)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("code", "bad_reply").put("msg", "The licence server sent an unreadable reply.")
        }
        return Pair(reply, raw)
    }
}
