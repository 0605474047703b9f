package com.lornerio.bridge

import org.json.JSONArray
import org.json.JSONObject

/**
 * HudActivity's one-argument hooks, by kind: 0 and 8 the plan gate (8 for Live), 1 the routine
 * gate, 2 the gesture mode, 3-7 think, thinkWeb, thinkImage (prompt, base64 JPEG), thinkChat and
 * thinkSteps through the brain, 9 the reply language.
 */
class HudHook<R>(val activity: HudActivity, val kind: Int) : (String) -> R, (String, String) -> R {
    override fun invoke(text: String): R = invoke(text, "")

    @Suppress("UNCHECKED_CAST")
    override fun invoke(text: String, image: String): R {
        val brain = activity.brain
        return when (kind) {
            0, 8 -> activity.checkPlan()
            // The page shows the reason, without the note meant for the model.
            1 -> activity.checkPlan()?.removePrefix("BLOCKED: ")?.substringBefore(" Tell the user")
            2 -> activity.prefs.putString("gesture_mode", text)
            3 -> brain.generateText(text, false, 1024)
            4 -> brain.generateText(text, true, 1024)
            5 -> {
                val parts = JSONArray()
                    .put(JSONObject().put("inlineData", JSONObject().put("mimeType", "image/jpeg").put("data", image)))
                    .put(JSONObject().put("text", text))
                val request = JSONObject().put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", parts)))
                val content = brain.callGemini(brain.settings.model(), request)
                    .optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")
                GeminiAssistant.textOf(content?.optJSONArray("parts") ?: JSONArray())
            }
            6 -> brain.reply(text, true).text
            7 -> brain.generateText(text, false, 4096)
            else -> {
                // The set-language tool: replies, recogniser and voice follow the new language.
                activity.prefs.saveReplyLang(text)
                activity.prefs.putString("stt_lang", if (text == "hi") "hi-IN" else "en-IN")
                activity.main.post(HudTextTask(activity, text, 4))
                Unit
            }
        } as R
    }
}
