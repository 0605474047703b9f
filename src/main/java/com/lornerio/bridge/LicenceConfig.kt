package com.lornerio.bridge

import android.content.Context
import android.net.Uri
import android.provider.Settings
import org.json.JSONObject
import settings.Prefs

/**
 * The licence server and the licence state it gives this device. Java callers reach every member
 * both statically and through INSTANCE.
 */
object LicenceConfig {

    /** The licence server; the launch extra "licence_url" points it elsewhere. */
    @JvmField
    var baseUrl: String = "https://licence.example"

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
    fun refresh(context: Context, prefs: Prefs): PlanStatus = TODO("[licence]")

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
    fun activate(context: Context, prefs: Prefs, key: String): JSONObject = TODO("[licence]")

    /** Whether a server reply (and its raw text) carries a valid signed licence, stored when it does. */
    @JvmStatic
    fun verify(context: Context, prefs: Prefs, reply: JSONObject, raw: String): Boolean = TODO("[licence]")

    /** POSTs body to path on the server: the parsed reply and its raw text. */
    @JvmStatic
    @Throws(OfflineException::class)
    fun post(path: String, body: JSONObject): Pair<JSONObject, String> = TODO("[licence]")
}
