package com.lornerio.bridge

import android.app.Activity
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

/** The PC link screen: the link's state and its last log lines (the controls come with [pclink]). */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        text.text = "PC link: ${BridgeService.linkState}\n" +
            synchronized(BridgeService.logLines) { BridgeService.logLines.takeLast(30).joinToString("\n") }
        setContentView(ScrollView(this).apply { addView(text) })
    }
}
