package com.lornerio.bridge

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

/** Keeps the link to the PC program; its log is the app's log. */
class BridgeService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = TODO("[pclink]")

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    companion object {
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

        /** Starts the link service. */
        @JvmStatic fun startBridge(context: Context, restart: Boolean): Unit = TODO("[pclink]")
    }
}
