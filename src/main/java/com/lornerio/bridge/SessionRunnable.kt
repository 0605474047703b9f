/*
 * Runs one of a dozen unrelated jobs, chosen by the integer kind, with target and lambda cast to
 * whatever that job needs. Most of the branches serve a live voice session: showing and speaking
 * replies, playing streamed reply audio, answering tool calls, and streaming gated microphone
 * audio. The rest are small hand-offs such as licence refreshes, web view cleanup, a serial
 * executor step and typeface delivery. Branches share state only through the objects they receive;
 * kind 3 and kind 5 work together through session.ttsActive and session.lastEventTime, and kind 4
 * keeps its per-turn cache in session.pendingCalls.
 */
package com.lornerio.bridge

import android.Manifest
import android.app.Service
import android.content.Context
import android.graphics.Typeface
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Process
import android.util.Base64
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebView
import exec.SerialExecutor
import font.TypefaceTarget
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import settings.Prefs
import util.AppHelpers

/**
 * target and lambda are untyped, so pairing a kind with the wrong objects fails only at run time
 * with a ClassCastException; any kind outside 0 to 11 falls to the typeface branch.
 */
class SessionRunnable(

        val target: Any?,
        val kind: Int,
        val lambda: Any?

) : Runnable {

    /**
     * Builds a kind 9 task. Note the order: the site becomes lambda and the host becomes target.
     */
    constructor(site: Site, host: HudActivity) : this(host, 9, site)

    override fun run() {

        when (kind) {
            0 -> run {
                val host = target as HudActivity
                val reply = lambda as BrainResult
                // finishingTurn is cleared before anything else, so the host counts the turn as
                // over even if speaking fails.
                host.finishingTurn = false

                BridgeService.log("reply: ${reply.text}")

                // jsonQuote turns the reply into a JavaScript string literal, so quotes or
                // newlines in the text cannot break the script call.
                host.runJs("hud.onReply(${HudActivity.jsonQuote(reply.text)})")
                host.resumeHandsFree = reply.endsInQuestion
                // A blank reply is never spoken; the HUD is set straight back to ready instead.
                if (!reply.text.isBlank()) {
                    host.voice.speak(reply.text)
                } else {
                    host.runJs("hud.onState('ready')")
                }
                // The queued utterance is cleared before it is re-posted 400 ms later, so it is
                // handled only once.
                host.queuedUtterance?.let { next ->
                    host.queuedUtterance = null
                    host.main.postDelayed(HudTextTask(host, next, 8), 400)
                }
            }
            1 -> run {
                val host = target as HudActivity
                val request = lambda as PermissionRequest
                try {
                    // Every resource the page asked for is granted when the app holds
                    // RECORD_AUDIO; otherwise the whole request is denied.
                    if (host.hasPermission(Manifest.permission.RECORD_AUDIO)) request.grant(request.resources) else request.deny()
                } catch (_: Exception) {
                }
            }
            2 -> run {
                val context = target as Context
                val p = lambda as Prefs
                try {
                    // Exceptions are swallowed so a failed refresh cannot crash the thread that
                    // ran this task.
                    LicenceConfig.refresh(context, p)
                } catch (_: Exception) {
                }
            }
            3 -> run {
                val session = target as GeminiLiveSession
                val incoming = lambda as ByteArray
                if (!session.suppressAudio && session.active) {
                    // Only the first chunk of a reply requests audio focus and posts AudioTask
                    // kind 2; later chunks skip this while ttsActive stays true.
                    if (!session.ttsActive) {
                        session.ttsActive = true
                        try {
                            (session.audioManager.value as AudioManager).requestAudioFocus(session.focusRequest.value as AudioFocusRequest)
                        } catch (_: Exception) {
                        }
                        session.mainHandler.post(AudioTask(session, 2))
                    }

                    // The mic loop in kind 5 compares against this time to notice when reply audio
                    // has stopped arriving for over 4 seconds.
                    session.lastEventTime = System.currentTimeMillis()

                    // Until a playback track exists, chunks pile up until captureChunkBytes are reached.
                    // After that they are played one by one as they arrive.
                    if (session.playbackTrack == null) {
                        // Collect small chunks until there is enough to play at once.
                        session.pcmBuffer.write(incoming)

                        // For example, if captureChunkBytes were 4800 and each chunk were 1920
                        // bytes, the third chunk would bring the buffer to 5760 bytes and all of
                        // it would be played at once.
                        if (session.pcmBuffer.size() >= session.captureChunkBytes) {
                            val payload = session.pcmBuffer.toByteArray()
                            // The buffer is reset after being copied, so the same bytes are not
                            // played twice.
                            session.pcmBuffer.reset()
                            session.playPcm(payload)
                        }
                    } else {
                        session.playPcm(incoming)
                    }
                }
            }
            4 -> run {
                val session = target as GeminiLiveSession
                val parts = lambda as JSONArray

                // Results for all calls in this message are collected and sent back together in
                // one response.
                val results = JSONArray()

                // Drop cached results that have gone stale.
                val now = System.currentTimeMillis()
                // Stale entries are removed before the loop, so an old result is never served as a
                // same-turn repeat.
                session.pendingCalls.entries.removeAll(StaleEntryFilter(now))

                for (k in 0 until parts.length()) {
                    // Entries that are not JSON objects are skipped and get no response.
                    val call = parts.optJSONObject(k) ?: continue
                    val name = call.optString("name")
                    val args = call.optJSONObject("args") ?: JSONObject()
                    // The key joins the tool name and the serialized args, so the same tool called
                    // with different args gets its own cache entry.
                    val argKey = "$name|$args"
                    val out: String

                    val knownTool = session.tools.tools.firstOrNull { it.name == name }

                    when {

                        knownTool == null -> {
                            out = "Unknown tool ${name}."
                        }

                        // A repeated identical call returns the cached result, the second element
                        // of the stored pair, and does not run the tool.
                        session.pendingCalls[argKey] != null -> {
                            // Identical call repeated in the same turn: answer from the cache.
                            val cached = session.pendingCalls[argKey]!!
                            out = "You already called this in THIS SAME turn; it was " +
                                    "not run again. Result was: ${cached.second}"
                        }

                        // He answered "yes" to the action waiting for confirmation: run it now.
                        session.tools.pendingAction != null && name == session.pendingContext &&
                                AppHelpers.yesNo(session.lastHeard) == "yes" -> {
                            // pendingAction is cleared before the action runs, so an action that
                            // throws is not offered again. Its result is cached, so a repeat in
                            // the same turn hits the cache.
                            val action = session.tools.pendingAction!!
                            session.tools.pendingAction = null
                            out = try {
                                action.second()
                            } catch (e: Exception) {
                                "Failed: ${e.message}"
                            }
                            session.pendingCalls[argKey] = Pair(System.currentTimeMillis(), out)
                        }

                        // Still waiting for his decision on the pending action.
                        session.tools.pendingAction != null && name == session.pendingContext -> {
                            // This branch is reached only when the previous one did not match,
                            // that is when the last thing heard was not a yes; pendingAction is
                            // left in place either way.
                            out = if (session.isWorthSending(session.lastHeard)) {
                                "NOISE: what was heard (\"${session.lastHeard.take(30)}\") was not him -- " +
                                        "it was noise or your own voice. Say NOTHING at all. " +
                                        "Keep waiting for his yes or no."
                            } else {
                                val action = session.tools.pendingAction!!
                                "NOT SENT YET -- and NOTHING has been cancelled either. He was " +
                                        "already asked to confirm (${action.first}). You must NOT " +
                                        "say it is done, sent or cancelled: none of that has happened. " +
                                        "Do NOT call this tool again and do NOT repeat the whole " +
                                        "question -- say at most three words like \"yes or no, Sir?\" " +
                                        "and wait."
                            }
                        }

                        else -> {
                            // Gated tools do not run when what was heard looks like noise.
                            var heardNoise = false
                            // Ungated tools skip all noise checks and always run.
                            if (!knownTool.ungated) {
                                if (session.isWorthSending(session.lastHeard)) {
                                    heardNoise = true
                                } else {
                                    var musicActive = false
                                    try {
                                        // If reading isMusicActive fails, musicActive stays false
                                        // and the lyric check is skipped.
                                        val audio = session.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                                        musicActive = audio.isMusicActive
                                    } catch (_: Exception) {
                                    }
                                    val heard = session.lastHeard
                                    // The lyric rule counts spaces: a trimmed phrase of nine or
                                    // more words separated by single spaces has at least 8 spaces,
                                    // so it counts as noise. A double space counts twice.
                                    if (musicActive && !session.commandPattern.containsMatchIn(heard) && !session.nameMatcher.matches(heard)) {
                                        // Many words heard while music plays are most likely lyrics.
                                        heardNoise = session.lastHeard.trim().count { it == ' ' } >= 8
                                    }
                                }
                            }

                            if (heardNoise) {
                                BridgeService.log("ignored $name on noise: ${session.lastHeard}")
                                out =
                                    "IGNORED -- what was heard ('${session.lastHeard.take(40)}') is not " +
                                            "his language; it was noise, music or your own voice. " +
                                            "Nothing was done. Ask him in a few words to say it again."
                            } else {
                                var result: String? = null
                                // The dispatcher is asked at most until it first has no answer.
                                if (!knownTool.ungated && !session.heardPending) {
                                    // For gated tools session.ai is asked first, and a non-null
                                    // answer is used instead of running the callback. The first
                                    // null answer sets heardPending, and while it stays true gated
                                    // tools go straight to their callback.
                                    result = session.ai.invoke(name)
                                    if (result == null) {
                                        session.heardPending = true
                                    }
                                }
                                if (result == null) {
                                    result = try {
                                        // A callback that returns something other than a String
                                        // throws here; the error is caught and reported as Failed,
                                        // with its message cut to 160 characters.
                                        knownTool.callback.invoke(args) as String
                                    } catch (e: Exception) {
                                        "Failed: " + (e.message ?: e.toString()).take(160)
                                    }
                                }

                                // pendingContext holds the tool name that the two confirmation
                                // branches compare against on the next call. Results that start
                                // with BLOCKED or Failed, or that contain "could not" or "not
                                // installed" in any case, are not cached.
                                if (result.startsWith("NOT DONE YET")) {
                                    // Waiting on a confirmation: remember the call instead of caching it.
                                    session.pendingText = argKey
                                    session.pendingContext = name
                                } else if (!result.startsWith("BLOCKED") && !result.startsWith("Failed") && !result.contains("could not", true) && !result.contains("not installed", true)) {
                                    // Only successful results are cached, so a failure is tried again.
                                    session.pendingCalls[argKey] = Pair(System.currentTimeMillis(), result)
                                }
                                out = result
                            }
                        }
                    }

                    // The log keeps only the first 80 characters of the result.
                    BridgeService.log("tool $name -> ${out.take(80)}")

                    val ui = session.ui
                    // The UI hears about each result as it is produced, before the combined
                    // response is sent.
                    ui.onToolResult(name, out)

                    // The call id is echoed back so the reply can be matched to its call;
                    // optString gives an empty string when there is no id.
                    results.put(JSONObject()
                            .put("id", call.optString("id"))
                            .put("name", name)
                            .put("response", JSONObject().put("result", out)))
                }

                // The response is sent even when no call produced a result, in which case
                // functionResponses is an empty array.
                val toolResponse = JSONObject().put("toolResponse", JSONObject().put("functionResponses", results))
                session.sendJson(toolResponse)
            }
            5 -> run {
                val session = target as GeminiLiveSession
                val record = lambda as AudioRecord

                // Urgent audio priority lowers the chance that reads fall behind the recorder.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
                // 1280 bytes is 640 samples, and 640 samples at 16000 per second is 40 ms.
                val buffer = ByteArray(1280) // 40 milliseconds of 16 kHz 16-bit mono audio.

                // Adaptive noise floor: the mic only opens while the level is well
                // above what this room normally hears.
                var noiseFloor = 500.0
                var frames = 0
                var openUntil = 0L

                // The loop also ends when micRecord is replaced by another recorder, so an old
                // capture thread exits instead of sending in parallel; after the loop the recorder
                // is stopped and released.
                while (session.active && session.micRecord === record) {
                    // A failed or empty read backs off for 20 ms instead of spinning.
                    val n = try { record.read(buffer, 0, buffer.size) } catch (_: Exception) { -1 }
                    if (n <= 0) { try { Thread.sleep(20) } catch (_: Exception) {}; continue }

                    var sum = 0.0
                    var s = 0
                    while (s + 1 < n) {
                        // Samples are little-endian signed 16-bit: the low byte is masked to 0 to
                        // 255 and the high byte keeps its sign. For example, bytes 0x10 and 0xFF
                        // give 0xFF10, which is -240.
                        val v = ((buffer[s].toInt() and 0xFF) or (buffer[s + 1].toInt() shl 8)).toShort().toDouble()
                        sum += v * v
                        s += 2
                    }
                    // coerceAtLeast(1) avoids dividing by zero when a read returns a single byte.
                    val rms = Math.sqrt(sum / (n / 2).coerceAtLeast(1))

                    // The floor follows quiet quickly and loud sounds only slowly.
                    noiseFloor = if (rms < noiseFloor) noiseFloor * 0.85 + rms * 0.15
                                 else noiseFloor * 0.995 + rms * 0.005

                    val now = System.currentTimeMillis()
                    // For example, with a floor of 500 and a frame rms of 100, the floor becomes
                    // 500 × 0.85 + 100 × 0.15 = 440 and the gate becomes max(260, 1056) = 1056. A
                    // floor below about 108 leaves the gate at 260.
                    val gate = maxOf(260.0, noiseFloor * 2.4)

                    // Before wakeDeadline the gate is held shut, whatever the level.
                    if (now < session.wakeDeadline) {
                        openUntil = 0L
                    } else if (rms > gate) {
                        // Each frame above the gate pushes the open window 650 ms past now, so
                        // short pauses in speech stay open.
                        openUntil = now + 650
                    }

                    // This is checked on every frame, so AudioTask kind 3 is posted every 40 ms
                    // for as long as the condition holds.
                    if (session.ttsActive && now - session.lastEventTime > 4000L) {
                        session.mainHandler.post(AudioTask(session, 3))
                    }

                    // Outside the open window only silence is sent.
                    if (now > openUntil) buffer.fill(0, 0, n)
                    // frames counts every successful read, whether the gate was open or not.
                    frames++

                    if (frames % 4 == 0) {
                        // Runs every fourth frame, about every 160 ms. For example, an rms of 2500
                        // shows as level 0.5, and a closed gate shows as 0.
                        val level = (if (now > openUntil) 0.0 else (rms / 5000.0).coerceIn(0.0, 1.0)).toFloat()
                        // Without the bubble the level goes to the page; with it, the level is
                        // posted to the main thread only while the bubble is shown.
                        if (!session.ui.owner.prefs.useBubble()) {
                            session.ui.owner.runJs("hud.onLevel($level)")
                        } else if (LiveService.bubbleShown) {
                            val hud = session.ui.owner
                            hud.main.post(LevelTask(hud, level))
                        }
                    }

                    // A packet is sent for every read, even when it is all silence, and NO_WRAP
                    // keeps the Base64 free of line breaks inside the JSON string.
                    val packet = JSONObject()
                        .put("realtimeInput", JSONObject().put("audio", JSONObject()
                            .put("data", Base64.encodeToString(buffer, 0, n, Base64.NO_WRAP))
                            .put("mimeType", "audio/pcm;rate=16000")))
                    session.sendJson(packet)
                }
                try { record.stop() } catch (_: Exception) {}
                try { record.release() } catch (_: Exception) {}
            }
            6 -> run {
                val handled = target as Ref.BooleanRef
                val service = lambda as LiveService

                // The shutdown runs only when handled is still false. The live session is stopped
                // first, then the service shuts down, removes its notification and stops itself.
                if (!handled.element) {
                    BridgeService.log("bubble: long press -> Lornerio off")
                    try { LiveService.stopLive?.invoke() } catch (_: Exception) {}
                    service.shutdown()
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                    service.stopSelf()
                }
            }
            7 -> run {
                val host = target as HudActivity
                val p = lambda as Prefs
                try {
                    // Exceptions are swallowed here too, so a failed refresh does not reach the
                    // caller's thread.
                    LicenceManager.refreshPack(host, p, true)
                } catch (_: Exception) {
                }
            }
            // Speaks the given text through the target SpeechController.
            8 -> run {
                (target as SpeechController).speak(lambda as String)
            }
            9 -> run {
                val site = lambda as Site
                val host = target as HudActivity
                // The web view is taken out of the map first, so running this task a second time
                // finds nothing and does nothing.
                val wv = WebSiteBridge.webViews.remove(site) as WebView?
                if (wv != null) {
                    try {
                        val wm = host.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        // The view is detached from the window manager before it is blanked and
                        // destroyed.
                        wm.removeView(wv)
                    } catch (_: Exception) {}
                    try { wv.loadUrl("about:blank"); wv.destroy() } catch (_: Exception) {}
                }
            }
            10 -> run {
                val wv = target as WebView
                val site = lambda as Site
                // A failure to load the site's address is ignored.
                try { wv.loadUrl(site.url) } catch (_: Exception) {}
            }

            11 -> run {
                val executor = target as SerialExecutor
                val task = lambda as Runnable

                try {
                    // scheduleNext runs in finally, so the serial queue moves on even when the
                    // task throws; the exception still reaches the caller.
                    task.run()
                } finally {
                    executor.scheduleNext()
                }

            }

            else -> run {
                // Hands the typeface to the receiver; every kind not matched above ends here.
                val receiver = target as TypefaceTarget
                val typeface = lambda as Typeface

                receiver.onTypeface(typeface)
            }

        }

    }

}
