package com.lornerio.bridge;

import android.speech.tts.TextToSpeech;

/** Marks the text-to-speech engine ready and applies the voice settings once it has started. */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final SpeechController controller;

    public TtsInitListener(SpeechController controller) {
        this.controller = controller;
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            return;
        }
        controller.ttsReady = true;
        controller.applyVoiceSettings();
    }
}
