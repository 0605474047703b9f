package com.lornerio.bridge

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import app.assistant.ToolResultMapper
import commands.CommandHandler
import exec.SerialExecutor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import settings.Prefs
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keeps the link to the PC program; its log is the app's log.
 *
 * The link (the phone is the client, the PC program listens):
 * - while the setting "enabled" is on, the phone opens a websocket to `ws://HOST:8765/phone`, HOST being
 *   the setting "host" (a "host:port" there keeps its own port);
 * - the PC sends commands as JSON text, `{"id": 1, "action": "record_start", "args": {...}}`;
 * - the phone answers each one with what [CommandHandler.request] gives for it plus the same id,
 *   `{"id": 1, ...}`; a command that fails is answered `{"id": 1, "error": ..., "message": ...}`;
 * - when the link drops or can't be made, the phone tries again every few seconds until switched off.
 */
class BridgeService : Service() {
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS).build()
    private val retry = Executors.newSingleThreadScheduledExecutor()
    private val pool = Executors.newCachedThreadPool()
    // Commands run one at a time, in order, off the socket's reader thread.
    private val commands = SerialExecutor(pool)
    @Volatile private var socket: WebSocket? = null
    @Volatile private var host = ""
    // Bumped whenever the link is dropped on purpose, so the old socket's callbacks are ignored.
    @Volatile private var generation = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = Prefs(this, 0)
        val to = prefs.host().trim()
        if (!prefs.sharedPrefs.getBoolean("enabled", false) || to.isBlank()) {
            drop("switched off")
            stopSelf()
            return START_NOT_STICKY
        }
        if (socket == null || to != host || intent?.getBooleanExtra("restart", false) == true) {
            drop(null)
            connect(to)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        drop("service stopped")
        retry.shutdownNow()
        pool.shutdownNow()
        instance = null
        super.onDestroy()
    }

    private fun connect(to: String) {
        host = to
        val gen = generation
        linkState = LinkState.CONNECTING
        val url = "ws://" + to + (if (':' in to) "" else ":$PORT") + "/phone"
        log("pc: connecting to $url")
        socket = try {
            client.newWebSocket(Request.Builder().url(url).build(), Link(gen))
        } catch (e: IllegalArgumentException) {
            linkState = LinkState.OFF
            log("pc: bad host '$to'")
            null
        }
    }

    /** Closes the link on purpose; with [why] the link is off until started again. */
    private fun drop(why: String?) {
        generation++
        socket?.close(1000, "bye")
        socket = null
        if (why != null && linkState != LinkState.OFF) {
            linkState = LinkState.OFF
            log("pc: link off ($why)")
        }
    }

    private fun lost(gen: Int, why: String) {
        if (gen != generation) return
        socket = null
        linkState = LinkState.CONNECTING
        log("pc: link lost ($why), trying again in ${RETRY_MS / 1000} s")
        try {
            retry.schedule({ if (gen == generation) connect(host) }, RETRY_MS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {}
    }

    private fun answer(ws: WebSocket, text: String) {
        val cmd = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
        val action = cmd.optString("action")
        log(ToolResultMapper(5).invoke(Triple("pc", action, cmd.optJSONObject("args") ?: "")) as String)
        // The same handler the tools use, for a licensed phone only (a free trial command does not count here).
        val out = if (!LicenceConfig.isLicensed(this, Prefs(this, 0))) {
            JSONObject().put("error", "plan").put("message", "'$action' needs a plan on this phone.")
        } else try {
            CommandHandler(9, this).request(action, cmd.optJSONObject("args") ?: JSONObject())
        } catch (e: Exception) {
            JSONObject().put("error", "failed").put("message", e.message ?: e.toString())
        }
        val reply = out.put("id", cmd.opt("id")).toString()
        ws.send(reply)
        log("pc: answered ${reply.take(120)}")
    }

    /** One socket's callbacks; [gen] is the generation it was opened in. */
    inner class Link(private val gen: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (gen != generation) return
            linkState = LinkState.CONNECTED
            log("pc: connected to $host")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (gen == generation) commands.execute { answer(webSocket, text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(gen, "closed $code $reason".trim())

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            lost(gen, t.message ?: t.toString())
    }

    companion object {
        /** The PC program's port when the host setting names none. */
        const val PORT = 8765
        const val RETRY_MS = 3000L

        @JvmField @Volatile var instance: BridgeService? = null
        @JvmField @Volatile var linkState = LinkState.OFF

        /** The last log lines, oldest first; lock it to read. */
        @JvmField val logLines = ArrayList<String>()

        @JvmStatic fun log(msg: String) {
            Log.i("Lornerio", msg)
            synchronized(logLines) {
                logLines.add(msg)
                if (logLines.size > 200) logLines.removeAt(0)
            }
        }

        /** Starts the link service; with [restart] an open link is made afresh (after the host changed). */
        @JvmStatic fun startBridge(context: Context, restart: Boolean) {
            context.startService(Intent(context, BridgeService::class.java).putExtra("restart", restart))
        }
    }
}
