package com.lornerio.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for ElevenLabs text-to-speech (api.elevenlabs.io) on loopback. Point the app at it with
 * PcApi.elevenUrl (launch extra eleven_url). Rules, read from the request:
 *
 * POST /v1/text-to-speech/{voice_id}: key (header xi-api-key) missing or starting with "bad" -> 401
 * invalid_api_key; starting with "quota" -> 401 quota_exceeded (as ElevenLabs answers a used-up quota). A voice ID
 * that is not 20 letters and digits -> 404 voice_not_found. No "text" in the JSON body -> 422. Else the speech:
 * one 80 ms tone per word of the text (GeminiStub.tones), as a WAV file (PCM16 mono) at the rate named in
 * output_format (mp3_44100_128 -> 44100 Hz; default 22050). It answers WAV (Content-Type audio/wav), not MP3:
 * no MP3 encoder here; the app passes the bytes on unread.
 */
public final class ElevenLabsStub extends LoopbackStub<ElevenLabsStub> {
    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            String path = url.encodedPath();
            if (!path.startsWith("/v1/text-to-speech/") || !request.getMethod().equals("POST")) {
                return detail(404, "not_found", "Not Found");
            }
            String key = request.getHeader("xi-api-key");
            if (key == null || key.trim().isEmpty() || key.startsWith("bad")) {
                return detail(401, "invalid_api_key", "Invalid API key");
            }
            if (key.startsWith("quota")) {
                return detail(401, "quota_exceeded", "This request exceeds your quota.");
            }
            String voice = path.substring("/v1/text-to-speech/".length());
            if (!voice.matches("[A-Za-z0-9]{20}")) {
                return detail(404, "voice_not_found", "A voice with the voice_id " + voice + " was not found.");
            }
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            if (!body.has("text")) {
                return GeminiStub.json(422, new JSONObject().put("detail", new JSONArray().put(new JSONObject()
                        .put("loc", new JSONArray().put("body").put("text")).put("msg", "field required")
                        .put("type", "value_error.missing"))));
            }
            String format = url.queryParameter("output_format");
            int rate = 22050;
            if (format != null && format.split("_").length > 1 && format.split("_")[1].matches("\\d+")) {
                rate = Integer.parseInt(format.split("_")[1]);
            }
            byte[] pcm = GeminiStub.tones(body.getString("text"), rate);
            return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(wav(pcm, rate)));
        } catch (Exception e) {
            return detail(400, "invalid_request", String.valueOf(e.getMessage()));
        }
    }

    /** A canonical 44-byte-header WAV file around PCM16 mono samples. */
    public static byte[] wav(byte[] pcm, int rate) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length).put(pcm);
        return b.array();
    }

    static MockResponse detail(int code, String status, String message) {
        try {
            return GeminiStub.json(code, new JSONObject().put("detail", new JSONObject().put("status", status).put("message", message)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
