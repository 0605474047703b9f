/*
 * Receives the speech recognizer's callbacks and forwards them to the HUD held by the shared
 * SpeechController. Sound levels and partial text go out as JavaScript calls. A final non-blank
 * result is handed to submitUserText, after which resultDelivered is set. Errors and results both
 * clear the controller's listening flag.
 */
package com.lornerio.bridge;

import android.os.Bundle;
import android.speech.RecognitionListener;

import java.util.ArrayList;

import kotlin.text.StringsKt;

/** Passes the speech recognizer's events on to the HUD. */
public final class VoiceListener implements RecognitionListener {

	public final SpeechController voiceController;

	public VoiceListener(SpeechController speechController) {
		this.voiceController = speechController;
	}

	@Override
	public final void onReadyForSpeech(Bundle params) {}

	@Override
	public final void onBeginningOfSpeech() {}

	@Override
	public final void onRmsChanged(float rmsdB) {
		// scale the level to 0..1 for the HUD
		float level = (rmsdB + 2.0f) / 12.0f;
		// rmsdB maps linearly: -2 gives 0, 4 gives 0.5 and 10 gives 1. Values outside that range
		// are clamped.
		if (level < 0.0F) {
			level = 0.0F;
		} else if (level > 1.0F) {
			level = 1.0F;
		}
		this.voiceController.hud.runJs("hud.onLevel(" + level + ')');
	}

	@Override
	public final void onBufferReceived(byte[] buffer) {}

	@Override
	public final void onEndOfSpeech() {}

	@Override
	public final void onError(int errorCode) {
		// Clearing this first marks listening as over before the HUD is told of the error.
		voiceController.listening = false;
		String msg;
		// Error codes are grouped into the short words the HUD shows, and unknown codes pass
		// through as "error" plus the number.
		switch (errorCode) {
		case 6: case 7: msg = "nothing"; break;
		case 8:         msg = "busy"; break;
		case 9:         msg = "permission"; break;
		case 1: case 2: msg = "network"; break;
		default:        msg = "error " + errorCode; break;
		}
		// While resultDelivered is set, the HUD gets null instead of an error text.
		voiceController.hud.onVoiceError(voiceController.resultDelivered ? null : msg);
	}

	@Override
	public final void onPartialResults(Bundle partialResults) {
		ArrayList<String> texts = partialResults != null
				? partialResults.getStringArrayList("results_recognition") : null;
		// Only the first, best-ranked hypothesis is used, trimmed. A missing bundle, list or entry
		// gives an empty string, which is not sent.
		String partial = texts != null && (texts.isEmpty() ? null : texts.get(0)) != null
				? StringsKt.trim(texts.get(0)).toString() : "";
		if (!StringsKt.isBlank(partial))
			voiceController.hud.runJs("hud.onPartial(" + HudActivity.jsonQuote(partial) + ")");
	}

	@Override
	public final void onEvent(int eventType, Bundle params) {}

	@Override
	public final void onResults(Bundle results) {
		voiceController.listening = false;
		ArrayList<String> texts = results != null
				? results.getStringArrayList("results_recognition") : null;
		String text = texts != null && (texts.isEmpty() ? null : texts.get(0)) != null
				? StringsKt.trim(texts.get(0)).toString() : "";
		if (!StringsKt.isBlank(text)) {
			// The flag is set before submitting, so a later recognizer error is shown as null, not
			// as an error text.
			voiceController.resultDelivered = true;
			voiceController.hud.submitUserText(text);
		}
		// Called in both cases: null tells the HUD that listening ended normally, and "nothing"
		// reports a blank result.
		voiceController.hud.onVoiceError(StringsKt.isBlank(text) ? "nothing" : null);
	}
}
