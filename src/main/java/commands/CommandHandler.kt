package commands

import android.content.Context
import org.json.JSONObject

/** Runs one device command (from the PC link or a tool) and answers it as JSON. */
class CommandHandler(val kind: Int, val context: Context) {
    fun request(action: String, args: JSONObject): JSONObject = when (action) {
        "record_start", "record_stop" -> TODO("[screen]")
        // A command this phone doesn't know is answered as an error, in the form the tools read.
        else -> JSONObject().put("error", "unknown").put("message", "Unknown command: $action")
    }
}
