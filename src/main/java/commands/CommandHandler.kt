package commands

import android.content.Context
import org.json.JSONObject

/** Runs one device command (from the PC link or a tool) and answers it as JSON. */
class CommandHandler(val kind: Int, val context: Context) {
    fun request(action: String, args: JSONObject): JSONObject = TODO("[screen]")
}
