package com.lornerio.bridge

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import settings.Prefs

/** The PC link screen: switch the link on and off, set the PC's address, see the state and the last log lines. */
class MainActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var prefs: Prefs
    private lateinit var state: TextView
    private lateinit var log: TextView
    // Shows the state and the log once a second while the screen is in front.
    private val refresh = object : Runnable {
        override fun run() {
            state.text = "PC link: ${BridgeService.linkState}"
            log.text =
                synchronized(BridgeService.logLines) { BridgeService.logLines.takeLast(30).joinToString("\n") }
            main.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this, 0)
        state = findViewById<TextView>(R.id.state)!!
        log = findViewById<TextView>(R.id.log)!!
        val host = findViewById<EditText>(R.id.host)!!
        val on = findViewById<Switch>(R.id.link_on)!!
        host.setText(prefs.host())
        on.isChecked = prefs.sharedPrefs.getBoolean("enabled", false)
        // Switching on keeps the address typed and brings the link up; switching off drops it.
        on.setOnCheckedChangeListener { _, checked ->
            prefs.putString("host", host.text.toString().trim())
            prefs.putBoolean("enabled", checked)
            BridgeService.startBridge(this, true)
        }
        findViewById<Button>(R.id.save_host)!!.setOnClickListener {
            prefs.putString("host", host.text.toString().trim())
            if (on.isChecked) BridgeService.startBridge(this, true)
        }
    }

    override fun onResume() {
        super.onResume()
        main.post(refresh)
    }

    override fun onPause() {
        main.removeCallbacks(refresh)
        super.onPause()
    }
}
