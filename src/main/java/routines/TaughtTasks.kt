package routines

import android.content.Context
import android.content.Intent
import com.lornerio.bridge.AssistantTools
import com.lornerio.bridge.ScreenAccessibilityService
import org.json.JSONObject

/** The routines he taught by doing them once, kept by name. */
object TaughtTasks {
    /** Every routine by name, each {"steps": [...], "created": millis}; unreadable data reads as none. */
    @JvmStatic
    fun all(context: Context): JSONObject = try {
        JSONObject(context.getSharedPreferences("lornerio_routines", Context.MODE_PRIVATE).getString("recipes", "{}") ?: "{}")
    } catch (e: Exception) {
        JSONObject()
    }

    /** Runs the routine called [name] on the screen; answers {"ok", "said"}. */
    @JvmStatic
    fun run(context: Context, name: String): JSONObject {
        val steps = all(context).optJSONObject(name)?.optJSONArray("steps")
            ?: return said(false, "No task called '$name'.")
        val service = ScreenAccessibilityService.instance
            ?: return said(false, "Turn on Lornerio under Accessibility first, then run '$name' again.")
        for (i in 0 until steps.length()) {
            val step = steps.optJSONObject(i) ?: continue
            val ok = when (step.optString("t")) {
                "app" -> openApp(context, step.optString("pkg"))
                "tap" -> tap(service, step)
                "type" -> type(service, step)
                else -> true
            }
            if (!ok) return said(false, "Step ${i + 1} of '$name' did not work; the screen has changed since you taught it.")
            AssistantTools.pause(900)
        }
        return said(true, "Done: $name.")
    }

    /** Launches the app and waits up to 6 seconds for it to come to the front. */
    private fun openApp(context: Context, pkg: String): Boolean {
        val launch = context.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val deadline = System.currentTimeMillis() + 6000
        while (AssistantTools.frontPackageName() != pkg && System.currentTimeMillis() < deadline) AssistantTools.pause(250)
        return true
    }

    /** Taps the element he tapped (same text, description or id), else the same spot. */
    private fun tap(service: ScreenAccessibilityService, step: JSONObject): Boolean {
        val text = step.optString("text").trim()
        val desc = step.optString("desc").trim()
        val rid = step.optString("rid")
        val hit = if (text.isBlank() && desc.isBlank() && rid.isBlank()) null else AssistantTools.waitForElement(5000) { e ->
            if (text.isNotBlank() || desc.isNotBlank()) (text.isNotBlank() && e.text.trim() == text) || (desc.isNotBlank() && e.contentDescription.trim() == desc)
            else e.viewId == rid
        }
        if (hit != null) return AssistantTools.tapElement(hit)
        return step.optInt("x") > 0 && !service.tap(step.optInt("x"), step.optInt("y")).has("error")
    }

    /** Types the taught text into the same field (by id), else the first one. */
    private fun type(service: ScreenAccessibilityService, step: JSONObject): Boolean {
        val rid = step.optString("rid")
        val field = AssistantTools.waitForElement(5000) { it.editable && (rid.isBlank() || it.viewId == rid) } ?: return false
        AssistantTools.tapElement(field)
        AssistantTools.pause(300)
        return !service.type(step.optString("text")).has("error")
    }

    private fun said(ok: Boolean, line: String): JSONObject = JSONObject().put("ok", ok).put("said", line)
}
