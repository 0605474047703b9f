package com.lornerio.bridge;

import android.speech.tts.UtteranceProgressListener;

import java.util.concurrent.CountDownLatch;

/**
 * Counts down the latch of an utterance synthesised to a file; a spoken utterance that ends tells
 * the HUD speaking is done.
 */
public final class TtsProgressListener extends UtteranceProgressListener {
    public final SpeechController controller;

    public TtsProgressListener(SpeechController controller) {
        this.controller = controller;
    }

    @Override
    public void onStart(String utteranceId) {}

    @Override
    public void onDone(String utteranceId) {
        CountDownLatch latch = controller.latches.get(utteranceId);
        if (latch != null) {
            latch.countDown();
            return;
        }
        controller.speaking = false;
        controller.hud.onSpeakingDone();
    }

    @Override
    public void onError(String utteranceId) {
        onDone(utteranceId);
    }
}
