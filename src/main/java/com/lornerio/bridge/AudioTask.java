/*
 * Runs one audio or connection step on a GeminiLiveSession, chosen by op. Ops 0 and 4 tear down
 * the playback track, op 1 plays the buffered PCM, op 2 shows a status, ops 3 and 5 release audio
 * focus, and op 6 and any other value reconnect. All of them read and write fields on the shared
 * session.
 */
package com.lornerio.bridge;

import android.media.AudioTrack;

public final class AudioTask implements Runnable {
    public final int op;
    public final GeminiLiveSession session;

    public AudioTask(GeminiLiveSession session, int op) {
        this.op = op;
        this.session = session;
    }

    @Override
    public void run() {
        GeminiLiveSession session;
        switch (this.op) {
            case 0: {
                session = this.session;
                session.pcmBuffer.reset();

                AudioTrack track = session.playbackTrack;
                if (track == null) {
                    return;
                }

                // The field is cleared before the track is torn down, so a later op 0 or op 4
                // finds null and returns early.
                session.playbackTrack = null;

                // Any exception from pause, flush or release is dropped. The field stays null
                // either way.
                try {
                    track.pause();
                    track.flush();
                    track.release();
                } catch (Exception e) {
                }

                return;
            }
            case 1: {
                session = this.session;
                // When suppressAudio is set this returns before reset, so the buffered bytes stay
                // queued for a later op 1.
                if (session.pcmBuffer.size() <= 0 || session.suppressAudio) {
                    return;
                }

                // The buffer is copied and then reset, so playPcm gets this chunk only and new
                // bytes start a fresh one.
                byte[] pcm = session.pcmBuffer.toByteArray();
                session.pcmBuffer.reset();
                session.playPcm(pcm);
                return;
            }
            case 2: {
                session = this.session;
                session.ui.showStatus("speaking");
                return;
            }
            case 3: {
                session = this.session;
                // Example: with ttsActive set and the last event 4500 ms ago, focus is released.
                // At 3000 ms nothing happens.
                if (session.ttsActive && System.currentTimeMillis() - session.lastEventTime > 4000L) {
                    session.releaseAudioFocus();
                }

                return;
            }
            case 4: {
                session = this.session;
                AudioTrack track = session.playbackTrack;
                // Unlike op 0, this stops the track instead of pausing and flushing it, and leaves
                // pcmBuffer untouched.
                session.playbackTrack = null;
                if (track == null) {
                    return;
                }

                try {
                    track.stop();
                    track.release();
                } catch (Exception e) {
                }

                return;
            }
            case 5: {
                session = this.session;
                session.releaseAudioFocus();
                return;
            }
            case 6: {
                session = this.session;
                if (session.active) {
                    session.connect();
                }

                return;
            }
            default: {
                session = this.session;
                if (session.active) {
                    session.connect();
                }

            }
        }
    }
}
