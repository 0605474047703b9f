/*
 * Runs device commands by action name and answers each one as JSON; only screen recording is
 * handled, and any other action gets an "unknown" error. Recording takes two steps. record_start
 * starts HudActivity with the RECORD_CONSENT action, and askConsent, called with that intent,
 * opens Android's capture prompt. The prompt's answer then reaches consentResult, which builds and
 * starts the recorder. Recording state lives in the companion object, so every handler shares it.
 * Both record_stop and a stopped projection release that state through finish.
 */
package commands

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.lornerio.bridge.BridgeService
import com.lornerio.bridge.HudActivity
import org.json.JSONObject
import java.io.File

/** Runs one device command (from the PC link or a tool) and answers it as JSON. */
class CommandHandler(kind: Int, val context: Context) {
    fun request(action: String, args: JSONObject): JSONObject = when (action) {
        "record_start" -> startRecording()
        "record_stop" -> stopRecording()
        else -> failure("unknown", "Unknown command '$action'.")
    }

    /** Asks Android for the screen (through the HUD, which receives the answer); recording starts once he allows it. */
    private fun startRecording(): JSONObject {
        // recorder is set only once recording has started, so a second start while the prompt is
        // still open is not refused here.
        if (recorder != null) return failure("busy", "Already recording.")
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an activity, for example a
        // service.
        context.startActivity(
            Intent(context, HudActivity::class.java).setAction(RECORD_CONSENT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // "asking" means only that the prompt was shown; the recording is not running yet.
        return JSONObject().put("ok", true).put("asking", true)
    }

    private fun stopRecording(): JSONObject {
        val rec = recorder ?: return failure("idle", "Not recording.")
        // This is the path consentResult stored for this recording, e.g.
        // "Movies/Lornerio/Lornerio_<millis>.mp4".
        val saved = where
        finish(rec)
        return JSONObject().put("ok", true).put("saved", saved)
    }

    companion object {
        const val RECORD_CONSENT = "com.lornerio.bridge.RECORD_CONSENT"
        const val CONSENT_REQUEST = 41

        /**
         * Volatile makes a recorder set or cleared on one thread visible on another; a non-null
         * recorder is the flag for "recording in progress".
         */
        @Volatile
        private var recorder: MediaRecorder? = null
        private var projection: MediaProjection? = null
        private var display: VirtualDisplay? = null
        private var output: ParcelFileDescriptor? = null
        private var where = ""

        /** Called with each intent the HUD gets: a recording request opens Android's screen capture prompt. */
        @JvmStatic
        fun askConsent(activity: Activity, intent: Intent?) {
            if (intent?.action != RECORD_CONSENT) return
            // Clearing the action means a second call with the same intent does not reopen the
            // prompt.
            intent.action = null
            val manager = activity.getSystemService(MediaProjectionManager::class.java) ?: return
            // The answer comes back to the activity with request code CONSENT_REQUEST (41).
            activity.startActivityForResult(manager.createScreenCaptureIntent(), CONSENT_REQUEST)
        }

        /** His answer to the prompt: when he allowed it, records the screen into Movies/Lornerio. */
        @JvmStatic
        fun consentResult(context: Context, resultCode: Int, data: Intent?) {
            // Returns on refusal, on missing data, or when a recording is already running.
            if (resultCode != Activity.RESULT_OK || data == null || recorder != null) return
            try {
                val metrics = context.resources.displayMetrics
                // Rounds each side down to an even number (1081 becomes 1080), because H.264
                // encoders commonly need even dimensions.
                val w = metrics.widthPixels / 2 * 2
                val h = metrics.heightPixels / 2 * 2
                val name = "Lornerio_${System.currentTimeMillis()}.mp4"
                // From API 29 the file goes into the shared Movies/Lornerio collection through
                // MediaStore; on older releases it goes into the app's own external Movies folder.
                val fd = if (Build.VERSION.SDK_INT >= 29) {
                    val values = ContentValues()
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Lornerio")
                    // If the insert or the open returns null, the method returns without
                    // recording.
                    val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return
                    context.contentResolver.openFileDescriptor(uri, "w") ?: return
                } else {
                    val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Lornerio").apply { mkdirs() }
                    ParcelFileDescriptor.open(File(dir, name), ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
                }
                // The Context constructor exists from API 31 on, where the no-argument one is
                // deprecated.
                val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
                // MediaRecorder requires this order: source, then output format, then encoder and
                // size settings, then output file and prepare.
                rec.setVideoSource(MediaRecorder.VideoSource.SURFACE)
                rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                rec.setVideoSize(w, h)
                rec.setVideoFrameRate(30)
                // The encoder targets 6 Mbit/s at 30 frames per second.
                rec.setVideoEncodingBitRate(6_000_000)
                rec.setOutputFile(fd.fileDescriptor)
                // rec.surface is valid only after prepare.
                rec.prepare()
                val mp = context.getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(resultCode, data)
                // Registering the callback before createVirtualDisplay is required from Android
                // 14; without it, capture throws.
                mp.registerCallback(object : MediaProjection.Callback() {
                    override fun onStop() {
                        // If the projection is stopped from outside the app, for example by the
                        // system, the running recording is finished.
                        recorder?.let { finish(it) }
                    }
                }, Handler(Looper.getMainLooper()))
                // AUTO_MIRROR copies the phone's screen onto the recorder's input surface at the
                // same size and density.
                display = mp.createVirtualDisplay("Lornerio", w, h, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, rec.surface, null, null)
                rec.start()
                // The state is saved only after start succeeds, and recorder is set last, so a
                // failure above leaves recorder null.
                projection = mp
                output = fd
                where = "Movies/Lornerio/$name"
                recorder = rec
            } catch (e: Exception) {
                // The error text is cut to 120 characters; the caller of record_start is not told.
                BridgeService.log("screen record: " + (e.message ?: e.toString()).take(120))
            }
        }

        private fun finish(rec: MediaRecorder) {
            // recorder is cleared first so that onStop, which projection.stop below triggers,
            // finds no recorder and does not call finish twice.
            recorder = null
            try {
                // stop throws if no frames were captured; that error is ignored so the resources
                // below are still released.
                rec.stop()
            } catch (e: Exception) {
            }
            rec.release()
            display?.release()
            projection?.stop()
            output?.close()
            display = null
            projection = null
            output = null
        }

        /**
         * For example, {"error":"idle","message":"Not recording."}.
         */
        private fun failure(error: String, message: String): JSONObject =
            JSONObject().put("error", error).put("message", message)
    }
}
