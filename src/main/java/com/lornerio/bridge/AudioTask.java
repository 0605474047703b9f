package com.lornerio.bridge;

import android.media.AudioTrack;

/**
 * Each op is a separate audio step. Ops 6 and default both reconnect while active.
 */
public final class AudioTask implements Runnable {
    public final int op;
    public final GeminiLiveSession player;

    public AudioTask(GeminiLiveSession player, int op) {
        this.op = op;
        this.player = player;
    }

    @Override
    public void run() {
        GeminiLiveSession player;
        switch (this.op) {
            case 0: {
                player = this.player;
                // The buffer is cleared even when there is no track.
                player.pcmBuffer.reset();

                AudioTrack track = player.playbackTrack;
                if (track == null) {
                    return;
                }

                // The field is cleared before release, so other code never picks up a released
                // track.
                player.playbackTrack = null;

                try {
                    // pause then flush drops queued audio instead of letting it play out. Op 4
                    // uses stop instead.
                    track.pause();
                    track.flush();
                    track.release();
                } catch (Exception e) {
                }

                return;
            }
            case 1: {
                player = this.player;
                // While suppressAudio is set, buffered bytes are kept rather than cleared.
                if (player.pcmBuffer.size() <= 0 || player.suppressAudio) {
                    return;
                }

                // Copied and then reset, so later writes start a fresh chunk.
                byte[] pcm = player.pcmBuffer.toByteArray();
                player.pcmBuffer.reset();
                player.playPcm(pcm);
                return;
            }
            case 2: {
                player = this.player;
                player.ui.showStatus("speaking");
                return;
            }
            case 3: {
                player = this.player;
                // Focus is released only after more than 4,000 ms without an event while TTS is
                // active.
                if (player.ttsActive && System.currentTimeMillis() - player.lastEventTime > 4000L) {
                    player.releaseAudioFocus();
                }

                return;
            }
            case 4: {
                player = this.player;
                AudioTrack track = player.playbackTrack;
                // The field is cleared before the null check, so it is null after this op either
                // way.
                player.playbackTrack = null;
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
                player = this.player;
                player.releaseAudioFocus();
                return;
            }
            case 6: {
                player = this.player;
                if (player.active) {
                    player.connect();
                }

                return;
            }
            default: {
                player = this.player;
                if (player.active) {
                    player.connect();
                }

            }
        }
    }
}
