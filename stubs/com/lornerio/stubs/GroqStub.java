package com.lornerio.stubs;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Groq's OpenAI-style API (api.groq.com) on loopback: Whisper transcription and the model list.
 * Point the app at it with PcApi.groqUrl (launch extra groq_url). Rules, read from the request:
 *
 * Key (Authorization: Bearer K): missing, empty or starting with "bad" -> 401 invalid_api_key; starting with
 * "quota" -> 429 rate_limit_exceeded.
 * GET /openai/v1/models -> {"object":"list","data":[{"id":...}]} with the Whisper models.
 * POST /openai/v1/audio/transcriptions (multipart: file, model, response_format) -> no file part: 400. Else the
 * clip is read as GeminiStub.clipFacts/heardIn do (WAV header or 16 kHz PCM16), answered as verbose_json (the
 * format the app asks for): text = GeminiStub.heardIn(clip) ("" for silence) and one segment per started second,
 * each with no_speech_prob 0.95 when that second's RMS level is under 200, else 0.02.
 */
public final class GroqStub extends LoopbackStub<GroqStub> {
    public static final String[] MODELS = {"whisper-large-v3-turbo", "whisper-large-v3"};

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String auth = request.getHeader("Authorization");
            String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (key.isEmpty() || key.startsWith("bad")) {
                return error(401, "Invalid API Key", "invalid_request_error", "invalid_api_key");
            }
            if (key.startsWith("quota")) {
                return error(429, "Rate limit reached for model `whisper-large-v3-turbo`. Please try again later.", "tokens", "rate_limit_exceeded");
            }
            String path = request.getRequestUrl().encodedPath();
            if (path.equals("/openai/v1/models") && request.getMethod().equals("GET")) {
                JSONArray data = new JSONArray();
                for (String m : MODELS) {
                    data.put(new JSONObject().put("id", m).put("object", "model").put("owned_by", "OpenAI"));
                }
                return GeminiStub.json(200, new JSONObject().put("object", "list").put("data", data));
            }
            if (path.equals("/openai/v1/audio/transcriptions") && request.getMethod().equals("POST")) {
                String type = request.getHeader("Content-Type");
                String boundary = type == null || !type.contains("boundary=") ? "" : type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
                byte[] clip = null;
                try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
                    MultipartReader.Part part;
                    while ((part = reader.nextPart()) != null) {
                        String disposition = part.headers().get("Content-Disposition");
                        if (disposition != null && disposition.contains("name=\"file\"")) {
                            clip = part.body().readByteArray();
                        }
                    }
                }
                if (clip == null) {
                    return error(400, "file or url must be provided", "invalid_request_error", "");
                }
                String text = GeminiStub.heardIn(clip);
                JSONObject out = new JSONObject().put("text", text.isEmpty() ? "" : " " + text);
                JSONArray segments = new JSONArray();
                double seconds = GeminiStub.clipFacts(clip)[0];
                for (int s = 0; s < Math.ceil(seconds); s++) {
                    double level = GeminiStub.rmsBetween(clip, s, Math.min(seconds, s + 1));
                    segments.put(new JSONObject().put("id", s).put("start", s).put("end", Math.min(seconds, s + 1))
                            .put("text", s == 0 ? out.getString("text") : "")
                            .put("no_speech_prob", level < 200 ? 0.95 : 0.02));
                }
                return GeminiStub.json(200, out.put("segments", segments));
            }
            return error(404, "Unknown request URL: " + request.getMethod() + " " + path, "invalid_request_error", "unknown_url");
        } catch (Exception e) {
            return error(400, "Bad request: " + e.getMessage(), "invalid_request_error", "");
        }
    }

    static MockResponse error(int code, String message, String type, String errorCode) {
        try {
            return GeminiStub.json(code, new JSONObject().put("error", new JSONObject().put("message", message)
                    .put("type", type).put("code", errorCode)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
