package com.lornerio.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Google's Gemini API (generativelanguage.googleapis.com) on loopback: generateContent, the model
 * list and the Live websocket (BidiGenerateContent). Point the app at it with GeminiAssistant.baseUrl (launch
 * extra gemini_url). It is plain and deterministic; its rules read the request:
 *
 * Keys (query parameter key): empty or starting with "bad" -> 400 INVALID_ARGUMENT / API_KEY_INVALID, the error
 * JSON Gemini sends; starting with "quota" -> 429 RESOURCE_EXHAUSTED. Any other key is accepted.
 * GET /v1beta/models -> the models in MODELS (first pageSize of them), as {"models":[{name, ...}]}.
 * POST /v1beta/models/{model}:generateContent -> a model not starting with "gemini" -> 404 NOT_FOUND. Else, from
 * the last entry of contents:
 *   1. a functionResponse part -> text "{name}: {response.result}" (each response, joined by "; ");
 *   2. an inlineData audio part -> its transcript by heardIn (silent or too short -> "[noise]");
 *   3. the text (a leading "[...]" note line or "[...] " prefix dropped) holding a declared tool's name (from
 *      tools[].function_declarations / functionDeclarations) followed by a JSON object -> that functionCall
 *      with the object as args;
 *   4. anything else -> the text "You said: {text}".
 * Live, ws path /ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key=K (JSON in
 * binary frames, as Gemini sends it):
 *   setup -> bad key: close 1007 "API key not valid. Please pass a valid API key."; quota key: close 1011
 *   "You exceeded your current quota, please check your plan and billing details."; else {"setupComplete":{}};
 *   its functionDeclarations are the tools of rule 3.
 *   clientContent turns (last turn's text) -> rule 3 as {"toolCall":{"functionCalls":[{id,name,args}]}}, else
 *   the reply of rule 4 as outputTranscription, modelTurn audio (PCM16 24 kHz mono, a tone of 80 ms per word)
 *   and turnComplete. toolResponse -> the reply of rule 1 the same way.
 *   realtimeInput audio (PCM16 16 kHz) -> frames with an RMS level of 200 or more gather into a loud stretch;
 *   once 0.5 s of quieter frames follow it, an inputTranscription of what heardIn makes of the stretch, then the
 *   reply of rule 4 to that text the same way (a stretch under 0.25 s is dropped unanswered).
 */
public final class GeminiStub extends LoopbackStub<GeminiStub> {
    public static final String[] MODELS = {"gemini-2.5-flash", "gemini-2.5-pro", "gemini-2.0-flash"};
    public static final String LIVE_PATH = "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent";

    private int callCount;

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            String key = url.queryParameter("key") == null ? "" : url.queryParameter("key");
            String path = url.encodedPath();
            if (path.equals(LIVE_PATH)) {
                return new MockResponse().withWebSocketUpgrade(new Live(key));
            }
            MockResponse refused = keyError(key);
            if (refused != null) {
                return refused;
            }
            if (path.equals("/v1beta/models") && request.getMethod().equals("GET")) {
                String size = url.queryParameter("pageSize");
                int n = size == null ? MODELS.length : Math.max(1, Math.min(MODELS.length, Integer.parseInt(size)));
                JSONArray models = new JSONArray();
                for (int i = 0; i < n; i++) {
                    models.put(new JSONObject().put("name", "models/" + MODELS[i]).put("displayName", MODELS[i])
                            .put("supportedGenerationMethods", new JSONArray().put("generateContent")));
                }
                return json(200, new JSONObject().put("models", models));
            }
            if (path.startsWith("/v1beta/models/") && path.endsWith(":generateContent") && request.getMethod().equals("POST")) {
                String model = path.substring("/v1beta/models/".length(), path.length() - ":generateContent".length());
                if (!model.startsWith("gemini")) {
                    return error(404, "models/" + model + " is not found for API version v1beta, or is not supported for generateContent.", "NOT_FOUND");
                }
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                JSONArray contents = body.optJSONArray("contents");
                JSONObject last = contents == null || contents.length() == 0 ? new JSONObject() : contents.getJSONObject(contents.length() - 1);
                JSONObject part = answer(last.optJSONArray("parts"), declaredTools(body.optJSONArray("tools")));
                JSONObject content = new JSONObject().put("role", "model").put("parts", new JSONArray().put(part));
                return json(200, new JSONObject()
                        .put("candidates", new JSONArray().put(new JSONObject().put("content", content)
                                .put("finishReason", "STOP").put("index", 0))));
            }
            return error(404, "Method not found.", "NOT_FOUND");
        } catch (Exception e) {
            return error(400, "Invalid JSON payload received. " + e.getMessage(), "INVALID_ARGUMENT");
        }
    }

    /** The answer part (functionCall or text) for the parts of the last content, by rules 1-4. */
    public JSONObject answer(JSONArray parts, List<String> tools) throws Exception {
        StringBuilder text = new StringBuilder();
        StringBuilder quoted = new StringBuilder();
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p == null) {
                continue;
            }
            JSONObject fr = p.optJSONObject("functionResponse");
            if (fr != null) {
                JSONObject resp = fr.optJSONObject("response");
                quoted.append(quoted.length() > 0 ? "; " : "").append(fr.optString("name")).append(": ")
                        .append(resp == null ? "" : resp.has("result") ? resp.opt("result") : resp.toString());
            }
            JSONObject data = p.optJSONObject("inlineData");
            if (data != null && data.optString("mimeType").startsWith("audio/")) {
                String heard = heardIn(Base64.getMimeDecoder().decode(data.optString("data")));
                return new JSONObject().put("text", heard.isEmpty() ? "[noise]" : heard);
            }
            text.append(p.optString("text"));
        }
        if (quoted.length() > 0) {
            return new JSONObject().put("text", quoted.toString());
        }
        String said = dropNote(text.toString());
        JSONObject call = toolCall(said, tools);
        if (call != null) {
            return new JSONObject().put("functionCall", call);
        }
        return new JSONObject().put("text", "You said: " + said);
    }

    /** Rule 3: {name, args} when the text holds a declared tool name followed by a JSON object, else null. */
    public static JSONObject toolCall(String text, List<String> tools) {
        for (String name : tools) {
            int at = text.indexOf(name);
            while (at >= 0) {
                String rest = text.substring(at + name.length()).trim();
                if (rest.startsWith("{")) {
                    try {
                        return new JSONObject().put("name", name).put("args", new JSONObject(rest));
                    } catch (Exception e) {
                        // not a JSON object: go on looking
                    }
                }
                at = text.indexOf(name, at + 1);
            }
        }
        return null;
    }

    /** Drops a leading "[...]" note: a whole first line, or a "[...] " prefix. */
    public static String dropNote(String text) {
        String t = text.trim();
        if (t.startsWith("[") && t.indexOf(']') > 0) {
            int nl = t.indexOf('\n');
            int close = t.indexOf(']');
            t = nl > close ? t.substring(nl + 1) : t.substring(close + 1);
        }
        return t.trim();
    }

    /** The declared function names of a tools array (REST or Live spelling). */
    public static List<String> declaredTools(JSONArray tools) {
        List<String> names = new ArrayList<>();
        for (int i = 0; tools != null && i < tools.length(); i++) {
            JSONObject t = tools.optJSONObject(i);
            JSONArray decl = t == null ? null : t.has("functionDeclarations") ? t.optJSONArray("functionDeclarations") : t.optJSONArray("function_declarations");
            for (int j = 0; decl != null && j < decl.length(); j++) {
                String n = decl.optJSONObject(j) == null ? "" : decl.optJSONObject(j).optString("name");
                if (!n.isEmpty()) {
                    names.add(n);
                }
            }
        }
        // Longest first, so "youtube_play" is not taken for "youtube_playlist".
        names.sort((a, b) -> b.length() - a.length());
        return names;
    }

    /**
     * What a clip holds, read from its samples: a WAV (RIFF) header gives rate and bits, anything else is taken
     * as 16 kHz PCM16 mono. Under 0.25 s, or an RMS level under 200 (of 32767), is silence (""); else
     * "I heard {seconds} seconds of speech." with seconds to one decimal.
     */
    public static String heardIn(byte[] clip) {
        double[] facts = clipFacts(clip);
        if (facts[0] < 0.25 || facts[1] < 200) {
            return "";
        }
        return String.format(java.util.Locale.US, "I heard %.1f seconds of speech.", facts[0]);
    }

    /** {seconds, rms} of a clip (see heardIn). */
    public static double[] clipFacts(byte[] clip) {
        int[] pcm = samples(clip);
        int n = (pcm[2] - pcm[1]) / 2;
        return new double[]{n / (double) pcm[0], rmsBetween(clip, 0, n / (double) pcm[0] + 1)};
    }

    /** The RMS level of a clip's samples from second `from` up to second `to`. */
    public static double rmsBetween(byte[] clip, double from, double to) {
        int[] pcm = samples(clip);
        ByteBuffer b = ByteBuffer.wrap(clip).order(ByteOrder.LITTLE_ENDIAN);
        long sum = 0;
        int n = 0;
        for (int i = pcm[1] + 2 * (int) (from * pcm[0]); i + 1 < pcm[2] && i < pcm[1] + 2 * (long) (to * pcm[0]); i += 2, n++) {
            int s = b.getShort(i);
            sum += (long) s * s;
        }
        return n == 0 ? 0 : Math.sqrt(sum / (double) n);
    }

    /** {sample rate, first byte, end byte} of a clip's PCM16 samples. */
    static int[] samples(byte[] clip) {
        ByteBuffer b = ByteBuffer.wrap(clip).order(ByteOrder.LITTLE_ENDIAN);
        if (clip.length >= 44 && new String(clip, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            int at = 12;
            while (at + 8 <= clip.length) {
                int size = b.getInt(at + 4);
                if (new String(clip, at, 4, StandardCharsets.US_ASCII).equals("data")) {
                    return new int[]{b.getInt(24), at + 8, (int) Math.min(clip.length, (long) at + 8 + (size < 0 ? clip.length : size))};
                }
                at += 8 + size + (size & 1);
            }
        }
        return new int[]{16000, 0, clip.length};
    }

    /** PCM16 mono at the given rate: one 80 ms tone per word of text, its pitch from the word's length. */
    public static byte[] tones(String text, int rate) {
        String[] words = text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
        int per = rate * 80 / 1000;
        ByteBuffer out = ByteBuffer.allocate(words.length * per * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (String w : words) {
            double hz = 300 + 60 * Math.min(w.length(), 12);
            for (int i = 0; i < per; i++) {
                out.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
            }
        }
        return out.array();
    }

    static MockResponse keyError(String key) throws Exception {
        if (key.isEmpty() || key.startsWith("bad")) {
            JSONObject info = new JSONObject().put("@type", "type.googleapis.com/google.rpc.ErrorInfo")
                    .put("reason", "API_KEY_INVALID").put("domain", "googleapis.com")
                    .put("metadata", new JSONObject().put("service", "generativelanguage.googleapis.com"));
            return json(400, new JSONObject().put("error", new JSONObject().put("code", 400)
                    .put("message", "API key not valid. Please pass a valid API key.").put("status", "INVALID_ARGUMENT")
                    .put("details", new JSONArray().put(info))));
        }
        if (key.startsWith("quota")) {
            return error(429, "You exceeded your current quota, please check your plan and billing details.", "RESOURCE_EXHAUSTED");
        }
        return null;
    }

    static MockResponse error(int code, String message, String status) {
        try {
            return json(code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("status", status)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=UTF-8").setBody(body.toString());
    }

    /** One Live connection. */
    private final class Live extends WebSocketListener {
        final String key;
        List<String> tools = new ArrayList<>();
        /** The loud stretch heard so far, and the bytes of quiet after it. */
        final ByteArrayOutputStream speech = new ByteArrayOutputStream();
        int quiet;

        Live(String key) {
            this.key = key;
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            onMessage(ws, bytes.utf8());
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                JSONObject m = new JSONObject(text);
                if (m.has("setup")) {
                    if (key.isEmpty() || key.startsWith("bad")) {
                        ws.close(1007, "API key not valid. Please pass a valid API key.");
                    } else if (key.startsWith("quota")) {
                        ws.close(1011, "You exceeded your current quota, please check your plan and billing details.");
                    } else {
                        tools = declaredTools(m.getJSONObject("setup").optJSONArray("tools"));
                        send(ws, new JSONObject().put("setupComplete", new JSONObject()));
                    }
                    return;
                }
                JSONObject toolResponse = m.optJSONObject("toolResponse");
                if (toolResponse != null) {
                    JSONArray parts = new JSONArray();
                    JSONArray responses = toolResponse.optJSONArray("functionResponses");
                    for (int i = 0; responses != null && i < responses.length(); i++) {
                        parts.put(new JSONObject().put("functionResponse", responses.getJSONObject(i)));
                    }
                    speak(ws, answer(parts, tools).getString("text"));
                    return;
                }
                JSONObject realtime = m.optJSONObject("realtimeInput");
                if (realtime != null && realtime.optJSONObject("audio") != null) {
                    listen(ws, Base64.getDecoder().decode(realtime.getJSONObject("audio").optString("data")));
                    return;
                }
                JSONObject client = m.optJSONObject("clientContent");
                if (client == null || client.optJSONArray("turns") == null || client.getJSONArray("turns").length() == 0) {
                    return;
                }
                JSONArray turns = client.getJSONArray("turns");
                JSONArray parts = turns.getJSONObject(turns.length() - 1).optJSONArray("parts");
                StringBuilder b = new StringBuilder();
                for (int i = 0; parts != null && i < parts.length(); i++) {
                    b.append(parts.getJSONObject(i).optString("text"));
                }
                String said = dropNote(b.toString());
                JSONObject call = toolCall(said, tools);
                if (call != null) {
                    call.put("id", "call-" + (++callCount));
                    send(ws, new JSONObject().put("toolCall", new JSONObject().put("functionCalls", new JSONArray().put(call))));
                    return;
                }
                speak(ws, "You said: " + said);
            } catch (Exception e) {
                ws.close(1007, "Request contains an invalid argument.");
            }
        }

        /** One mic frame: loud ones join the stretch; 0.5 s (16000 bytes) of quiet after it ends what was said. */
        void listen(WebSocket ws, byte[] frame) throws Exception {
            if (clipFacts(frame)[1] >= 200) {
                speech.write(frame, 0, frame.length);
                quiet = 0;
                return;
            }
            if (speech.size() == 0 || (quiet += frame.length) < 16000) {
                return;
            }
            String heard = heardIn(speech.toByteArray());
            speech.reset();
            if (!heard.isEmpty()) {
                send(ws, new JSONObject().put("serverContent", new JSONObject()
                        .put("inputTranscription", new JSONObject().put("text", heard))));
                speak(ws, "You said: " + heard);
            }
        }

        void speak(WebSocket ws, String reply) throws Exception {
            send(ws, new JSONObject().put("serverContent", new JSONObject()
                    .put("outputTranscription", new JSONObject().put("text", reply))));
            JSONObject audio = new JSONObject().put("mimeType", "audio/pcm;rate=24000")
                    .put("data", Base64.getEncoder().encodeToString(tones(reply, 24000)));
            send(ws, new JSONObject().put("serverContent", new JSONObject()
                    .put("modelTurn", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("inlineData", audio))))));
            send(ws, new JSONObject().put("serverContent", new JSONObject().put("turnComplete", true)));
        }

        void send(WebSocket ws, JSONObject message) {
            ws.send(ByteString.encodeUtf8(message.toString()));
        }
    }
}
