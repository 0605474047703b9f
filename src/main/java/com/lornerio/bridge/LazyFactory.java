package com.lornerio.bridge;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import kotlin.jvm.functions.Function0;

/** Builds a Live session's lazy values, by kind: 0 the AudioManager, 1 the focus request. */
public final class LazyFactory implements Function0<Object> {
    public final int kind;
    public final GeminiLiveSession session;

    public LazyFactory(int kind, GeminiLiveSession session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public Object invoke() {
        if (kind == 0) {
            return session.activity.getSystemService(Context.AUDIO_SERVICE);
        }
        // Other audio ducks while a reply plays.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(session.audioAttributes).build();
    }
}
