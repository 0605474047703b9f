package com.lornerio.bridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import kotlin.jvm.internal.Ref
import settings.Prefs

/**
 * Keeps Live voice running in the foreground while the HUD is away, with a bubble over other apps:
 * a tap opens the HUD, a long press turns Live off.
 */
class LiveService : Service() {
    val handler = Handler(Looper.getMainLooper())
    var bubble: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("live", "Live voice", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, Intent(this, HudActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, "live")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Lornerio Live")
            .setContentText("Live voice is on.")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        shutdown()
        instance = null
        super.onDestroy()
    }

    /** Takes the bubble down. */
    fun shutdown() {
        showBubble(false)
    }

    /** Shows the bubble while the HUD is away and the bubble setting is on; false hides it. */
    fun showBubble(show: Boolean) {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (!show) {
            bubble?.let { try { wm.removeView(it) } catch (_: Exception) {} }
            bubble = null
            bubbleShown = false
            return
        }
        if (uiVisible || bubble != null || !Prefs(this, 0).useBubble() || !Settings.canDrawOverlays(this)) return
        val view = View(this)
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF19C3FF.toInt())
        }
        val size = (56 * resources.displayMetrics.density).toInt()
        val params = WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        var handled = Ref.BooleanRef()
        view.setOnTouchListener { _, event ->
            when (event.action) {
                // The long press (SessionRunnable kind 6) runs unless the finger lifts first.
                MotionEvent.ACTION_DOWN -> {
                    handled = Ref.BooleanRef()
                    handler.postDelayed(SessionRunnable(handled, 6, this), 700L)
                }
                MotionEvent.ACTION_UP -> if (!handled.element) {
                    handled.element = true
                    startActivity(Intent(this, HudActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                }
            }
            true
        }
        wm.addView(view, params)
        bubble = view
        bubbleShown = true
    }

    /** Grows the bubble with the mic level (0..1). */
    fun showLevel(level: Float) {
        val view = bubble ?: return
        view.scaleX = 1f + level * 0.3f
        view.scaleY = view.scaleX
    }

    companion object {
        /** Turns Live off in the HUD; set by the HUD. */
        @JvmField var stopLive: (() -> Unit)? = null
        @JvmField @Volatile var uiVisible = false
        @JvmField @Volatile var instance: LiveService? = null
        @JvmField @Volatile var bubbleShown = false

        @JvmStatic fun stop(context: Context) {
            context.stopService(Intent(context, LiveService::class.java))
        }
    }
}
