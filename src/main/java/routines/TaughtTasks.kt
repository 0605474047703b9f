package routines

import android.content.Context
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
    fun get(context: Context, name: String): JSONObject = TODO("[screen]")
}
