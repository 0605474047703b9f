/*
 * Turns a spoken or typed request into a reply from the Gemini generateContent API, running phone
 * tools when the model asks for them. reply first settles any pending yes/no confirmation. It then
 * tries tryLocalCommand, which matches short English and Hinglish commands and runs a tool through
 * runFast without any network call. Otherwise reply adds the message to the shared history and
 * loops: it sends the history, system instruction and tool specs through callGemini, runs each
 * requested tool and feeds the results back, until the model answers in text or six rounds pass.
 * trimHistory keeps the history short whenever a new user message arrives, and generateText sends
 * one-off prompts that stay outside the history.
 */
package com.lornerio.bridge;

import app.assistant.ToolResultMapper;
import settings.Prefs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.CharsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.RequestBody;
import util.AppHelpers;

public final class GeminiAssistant {

    /** The Gemini API host; tests point it at a local stand-in. */
    public static volatile String baseUrl = "https://generativelanguage.googleapis.com";

    public final Prefs settings;
    /**
     * Supplies the tool list, the pending confirmation, the tool specs and the last heard and
     * spoken texts that reply reads and updates.
     */
    public final AssistantTools state;
    /** Answers null when a gated tool may run, otherwise the text that replaces its result. */
    public final Function1<String, String> planGate;

    public final OkHttpClient httpClient;
    public final MediaType jsonType = MediaType.get("application/json; charset=utf-8");
    /**
     * Two alternatives: the verb comes first and the app name goes to group 1 ("open camera app"),
     * or the name comes first and goes to group 2 ("whatsapp kholo"). Names are 2 to 40 characters
     * and matched lazily, so trailing spaces, dots and exclamation marks stay out of the capture.
     */
    public final Regex openAppPattern = new Regex("^(?:(?:open|kholo|khol|start|chalu karo)\\s+(.{2,40}?)|(.{2,40}?)\\s+(?:kholo|khol do|khol de|khol|open karo|open kar|open kardo|open|start karo|chalu karo))\\s*[.!]*$", RegexOption.IGNORE_CASE);
    /**
     * Group 1 holds an optional name before a close phrase ("chrome band karo"). Group 2 holds the
     * name after a bare leading "close" ("close chrome"). A phrase with no name at all ("band
     * karo") leaves both groups null.
     */
    public final Regex closeAppPattern = new Regex("^(?:(.{2,40}?)\\s+)?(?:band karo|band kar do|band kar|close karo|close kar|close)\\s*[.!]*$|^close\\s+(.{2,40})$", RegexOption.IGNORE_CASE);
    /**
     * Conversation turns as JSONObjects with a role ("user" or "model") and a parts array, sent
     * whole as contents on every request. reply appends to it and trimHistory cuts it.
     */
    public final ArrayList history = new ArrayList();

    // Runs a tool directly, without asking the model first.
    public static final BrainResult runFast(GeminiAssistant gemini, String name, JSONObject args) {
        Object found;
        // The first tool whose name equals name wins. Null means no such tool, and
        // tryLocalCommand then falls through to the model.
        ArrayList tools = gemini.state.tools;
        int size = tools.size();
        int i = 0;
        while (true) {
            if (i >= size) {
                found = null;
                break;
            }
            found = tools.get(i);
            int next = i + 1;
            if (((ToolEntry) found).name.equals(name)) {
                break;
            }
            i = next;
        }
        ToolEntry toolEntry = (ToolEntry) found;
        if (toolEntry == null) {
            return null;
        }
        // For tools not marked ungated, a non-null gate answer becomes the reply and the
        // callback never runs.
        if (!toolEntry.ungated) {
            String blocked = gemini.planGate.invoke(name);
            if (blocked != null) {
                // The gate's own text is spoken unless it begins with "BLOCKED", which is swapped
                // for a fixed line saying a plan is needed.
                return new BrainResult(StringsKt.startsWith(blocked, "BLOCKED", false) ? "This needs a plan. The plan screen is open." : blocked, false);
            }
        }
        String result;
        try {
            result = (String) toolEntry.callback.invoke(args);
        } catch (Exception e) {
            // Unlike the model path in reply, this message is neither truncated nor replaced when
            // null, so a null message yields "Failed: null".
            result = "Failed: " + e.getMessage();
        }
        // Only the first 80 characters of the result go to the log.
        BridgeService.log("fast " + name + " -> " + StringsKt.take(result, 80));
        return new BrainResult(result, false);
    }

    public GeminiAssistant(Prefs settings, AssistantTools state, Function1<String, String> planGate) {
        this.settings = settings;
        this.state = state;
        this.planGate = planGate;
        // A single client serves every callGemini call; the 60 second read timeout leaves room for
        // slow model replies, while a connect timeout gives up after 12 seconds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(12L, TimeUnit.SECONDS);
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.readTimeout(60L, timeUnit);
        this.httpClient = builder.build();
    }

    /**
     * Joins the text of every part in order and skips any part flagged as a thought, so only the
     * spoken answer remains. Non-object parts and parts without text, such as functionCall parts,
     * add nothing, and an empty array gives "".
     */
    public static String textOf(JSONArray parts) {
        StringBuilder sb = new StringBuilder();
        int length = parts.length();
        for (int i = 0; i < length; i++) {
            JSONObject part = parts.optJSONObject(i);
            if (part != null && part.has("text") && !part.optBoolean("thought", false)) {
                sb.append(part.optString("text"));
            }
        }
        return StringsKt.trim(sb.toString()).toString();
    }

    // Handles short, unambiguous commands without calling the model.
    public final BrainResult tryLocalCommand(String text) throws JSONException {
        // Lowercasing with Locale.ROOT and collapsing runs of whitespace to one space lets the
        // anchored patterns below match "  Volume   UP " as "volume up".
        String lowerCase = StringsKt.trim(text).toString().toLowerCase(Locale.ROOT);
        Pattern whitespace = Pattern.compile("\\s+");
        String command = whitespace.matcher(lowerCase).replaceAll(" ");
        // Any connector or task word means a compound or richer request, so the model gets it. For
        // example, "whatsapp kholo aur message bhejo" contains "aur" and returns null here.
        if (Pattern.compile("\\b(aur|and|ko|pe|par|mein|se|message|call|search|gaana|song|video)\\b").matcher(command).find()) {
            return null;
        }
        Matcher homeMatch = Pattern.compile("^(home|home jao|home par jao|home screen|ghar jao)$").matcher(command);
        if (homeMatch.matches()) {
            return runFast(this, "press_key", new JSONObject().put("key", "home"));
        }
        Matcher backMatch = Pattern.compile("^(back|wapas|wapas jao|peeche jao|go back)$").matcher(command);
        if (backMatch.matches()) {
            return runFast(this, "press_key", new JSONObject().put("key", "back"));
        }
        Matcher torchOnMatch = Pattern.compile("^(torch|flashlight|flash light) (on|jala do|jalao|chalu karo|on karo)$").matcher(command);
        if (torchOnMatch.matches()) {
            return runFast(this, "torch", new JSONObject().put("on", "on"));
        }
        Matcher torchOffMatch = Pattern.compile("^(torch|flashlight|flash light) (off|band karo|bujha do|band)$").matcher(command);
        if (torchOffMatch.matches()) {
            return runFast(this, "torch", new JSONObject().put("on", "off"));
        }
        Matcher volumeMatch = Pattern.compile("^volume (up|down|mute|max)$").matcher(command);
        if (volumeMatch.matches()) {
            // The matched word ("up", "down", "mute" or "max") is passed to the tool as given.
            return runFast(this, "volume", new JSONObject().put("level", volumeMatch.group(1)));
        }
        Matcher volumeLevelMatch = Pattern.compile("^volume ([0-9]{1,3})( ?percent| ?%)?$").matcher(command);
        if (volumeLevelMatch.matches()) {
            // Passes one to three digits as a string, for example "volume 50 percent" gives level
            // "50". The number is not range-checked here.
            return runFast(this, "volume", new JSONObject().put("level", volumeLevelMatch.group(1)));
        }
        // For example, "5 minute ka timer" gives minutes "5", passed as a string.
        Matcher timerMatch = Pattern.compile("^([0-9]+) ?(?:minute|minutes|min|minut|minit)(?: ka| ki)? timer$").matcher(command);
        if (timerMatch.matches()) {
            return runFast(this, "set_timer", new JSONObject().put("minutes", timerMatch.group(1)));
        }
        // Covers the word order that starts with "timer", for example "timer of 10 min" gives
        // "10".
        Matcher timerOfMatch = Pattern.compile("^timer (?:of )?([0-9]+) ?(?:minute|minutes|min|minut|minit)$").matcher(command);
        if (timerOfMatch.matches()) {
            return runFast(this, "set_timer", new JSONObject().put("minutes", timerOfMatch.group(1)));
        }
        // Close is tried before open, so a phrase matching both patterns is treated as a close.
        Matcher closeMatch = this.closeAppPattern.toPattern().matcher(command);
        if (closeMatch.matches()) {
            CharSequence captured = closeMatch.group(1);
            if (captured == null || StringsKt.isBlank(captured)) {
                captured = closeMatch.group(2);
            }
            // A bare "close" or "band karo" leaves both groups null, so appName is "" and runFast
            // gets an empty app name.
            String appName = captured == null ? "" : StringsKt.trim(captured).toString();
            // a bare "close" closes whatever is in front
            boolean shouldClose = StringsKt.isBlank(appName) || StringsKt.split(appName, new String[]{" "}, false, 0).size() <= 3;
            if (shouldClose) {
                return runFast(this, "close_app", new JSONObject().put("app", appName));
            }
        }
        Matcher openMatch = this.openAppPattern.toPattern().matcher(command);
        if (openMatch.matches()) {
            // One of the two groups is always filled, the other reads null.
            CharSequence captured = openMatch.group(1);
            if (captured == null || StringsKt.isBlank(captured)) {
                captured = openMatch.group(2);
            }
            // A trailing " app" is removed, for example "open camera app" gives "camera".
            String appName = StringsKt.removeSuffix(StringsKt.trim(captured).toString(), " app");
            if (StringsKt.split(appName, new String[]{" "}, false, 0).size() <= 3) {
                // Pronouns such as "isko kholo" point at something the model has to resolve, so
                // they fall through and return null.
                Matcher pronounMatch = Pattern.compile("^(ye|yeh|isko|usko|wo|woh|it|this)$").matcher(appName);
                if (!pronounMatch.matches()) {
                    return runFast(this, "open_app", new JSONObject().put("app", appName));
                }
            }
        }
        return null;
    }

    /**
     * Every path returns a BrainResult. Blank input gives an empty reply, and a missing API key
     * gives a spoken request to add one before any other work is done.
     */
    public final BrainResult reply(String text, boolean isChat) throws JSONException {
        BrainResult brainResult;
        String userMessage = StringsKt.trim(text).toString();
        if (StringsKt.isBlank(userMessage)) {
            return new BrainResult("", false);
        }
        if (StringsKt.isBlank(this.settings.geminiKey())) {
            return new BrainResult("I need a Gemini API key to think, " + this.settings.userName() + ". Open settings and add your key.", false);
        }
        Pair pendingAction = this.state.pendingAction;
        if (pendingAction != null) {
            // "yes" runs the stored action and "no" cancels it. Any other answer drops the action
            // silently, and the text is then handled as a new request.
            String answer = AppHelpers.yesNo(userMessage);
            if ("yes".equals(answer)) {
                this.state.pendingAction = null;
                String actionResult;
                try {
                    actionResult = (String) ((Function0) pendingAction.getSecond()).invoke();
                } catch (Exception e) {
                    actionResult = "Failed: " + e.getMessage();
                }
                String spoken = StringsKt.trim(actionResult).toString();
                // Long results are cut to 160 characters: the first 157 plus "...".
                return new BrainResult(spoken.length() > 160 ? StringsKt.take(spoken, 157) + "..." : spoken, false);
            }
            if ("no".equals(answer)) {
                this.state.pendingAction = null;
                return new BrainResult(this.settings.replyLang().equals("hi") ? "ठीक है, रद्द कर दिया।" : "Cancelled, " + this.settings.userName() + ".", false);
            }
            // Clearing the action before going on means a stale confirmation can never be
            // triggered by a later "yes".
            this.state.pendingAction = null;
        }
        this.state.lastSpoken = userMessage;
        // Chat mode never runs local commands, so talk such as "back" is answered by the model
        // instead.
        if (!isChat && this.state.pendingAction == null && (brainResult = tryLocalCommand(userMessage)) != null) {
            // The local command and its result are recorded as a plain user/model text pair, so
            // later model turns can see what was done.
            this.history.add(new JSONObject().put("role", "user").put("parts", new JSONArray().put(new JSONObject().put("text", userMessage))));
            this.history.add(new JSONObject().put("role", "model").put("parts", new JSONArray().put(new JSONObject().put("text", brainResult.text))));
            trimHistory();
            return brainResult;
        }
        String now = new SimpleDateFormat("EEE d MMM yyyy, h:mm a", Locale.US).format(new Date());
        String frontApp = AssistantTools.frontPackageName();
        // The time, the front app and the reply language are prefixed only to the new user turn,
        // and they stay in history with it.
        this.history.add(new JSONObject().put("role", "user").put("parts", new JSONArray().put(new JSONObject().put("text", "[SITUATION: now " + now + "; phone app in front: " + (StringsKt.isBlank(frontApp) ? "home" : frontApp) + "; reply language: " + (this.settings.replyLang().equals("hi") ? "Hindi" : "English") + "]\n" + userMessage))));
        trimHistory();
        int step = 0;
        try {
            // Each loop is one model round. step advances only when the model calls tools, so six
            // rounds of tool calls in a row end in the "too many steps" reply.
            while (step < 6) {
                // The request is rebuilt every round because the history grows. Chat mode adds an
                // instruction not to use tools and allows 900 output tokens instead of 700.
                JSONObject request = new JSONObject().put("system_instruction", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", systemPrompt() + personaLine() + this.state.languageHint() + (isChat ? " CHAT MODE: you are only talking now -- answer anything fully and warmly, never call a tool; if he asks you to DO something on the phone, say in one line to switch to WORK mode." : ""))))).put("contents", new JSONArray(this.history)).put("generationConfig", new JSONObject().put("temperature", 0.35).put("maxOutputTokens", isChat ? 900 : 700));
                if (!isChat) {
                    // Chat requests carry no tool declarations, so the model cannot call any tool
                    // in that mode.
                    request.put("tools", new JSONArray().put(new JSONObject().put("function_declarations", this.state.buildToolSpecs())));
                }
                JSONObject response = callGemini(this.settings.model(), request);
                JSONArray candidates = response.optJSONArray("candidates");
                // Only the first candidate is read; a missing candidate, content or parts becomes
                // an empty parts array and is handled as a blank text reply.
                JSONObject candidate = candidates == null ? null : candidates.optJSONObject(0);
                JSONObject content = candidate == null ? null : candidate.optJSONObject("content");
                JSONArray parts = content == null ? null : content.optJSONArray("parts");
                if (parts == null) {
                    parts = new JSONArray();
                }
                ArrayList calls = new ArrayList();
                int length = parts.length();
                for (int i = 0; i < length; i++) {
                    JSONObject part = parts.optJSONObject(i);
                    if (part != null) {
                        JSONObject functionCall = part.optJSONObject("functionCall");
                        if (functionCall != null) {
                            calls.add(functionCall);
                        }
                    }
                }
                if (!calls.isEmpty()) {
                    // The model turn is stored with all its parts as received, ahead of the user
                    // turn holding the function responses, so each response follows the call it
                    // answers.
                    this.history.add(new JSONObject().put("role", "model").put("parts", parts));
                    JSONArray responses = new JSONArray();
                    Iterator it = calls.iterator();
                    while (it.hasNext()) {
                        JSONObject call = (JSONObject) it.next();
                        String toolName = call.optString("name");
                        JSONObject toolArgs = call.optJSONObject("args");
                        if (toolArgs == null) {
                            toolArgs = new JSONObject();
                        }
                        ArrayList tools = this.state.tools;
                        int size = tools.size();
                        ToolEntry toolEntry = null;
                        int i = 0;
                        while (true) {
                            if (i >= size) {
                                break;
                            }
                            Object entry = tools.get(i);
                            int next = i + 1;
                            if (((ToolEntry) entry).name.equals(toolName)) {
                                toolEntry = (ToolEntry) entry;
                                break;
                            }
                            i = next;
                        }
                        String result;
                        // An unknown name is reported back to the model as the tool result instead
                        // of ending the round.
                        if (toolEntry == null) {
                            result = "Unknown tool " + toolName + ".";
                        } else {
                            String blocked;
                            // For tools not marked ungated, a non-null gate answer replaces the
                            // tool result and the callback is not run.
                            if (!toolEntry.ungated) {
                                blocked = this.planGate.invoke(toolName);
                            } else {
                                blocked = null;
                            }
                            if (blocked != null) {
                                result = blocked;
                            } else {
                                try {
                                    result = (String) toolEntry.callback.invoke(toolArgs);
                                } catch (Exception e) {
                                    String message = e.getMessage();
                                    if (message == null) {
                                        message = e.toString();
                                    }
                                    // A null exception message falls back to toString(), and the
                                    // text is cut to 160 characters before it goes to the model.
                                    result = "Failed: " + StringsKt.take(message, 160);
                                }
                            }
                        }
                        BridgeService.log("tool " + toolName + " -> " + StringsKt.take(result, 80));
                        // Every call gets exactly one functionResponse, in call order, and all of
                        // them go back together in a single user turn.
                        responses.put(new JSONObject().put("functionResponse", new JSONObject().put("name", toolName).put("response", new JSONObject().put("result", result))));
                    }
                    this.history.add(new JSONObject().put("role", "user").put("parts", responses));
                    step++;
                } else {
                    String modelText = textOf(parts);
                    if (StringsKt.isBlank(modelText)) {
                        String reason;
                        // When a candidate exists, its finishReason is used. Only when there is no
                        // candidate does the promptFeedback blockReason supply the reason, for
                        // example when the prompt itself was blocked.
                        if (candidate == null || (reason = candidate.optString("finishReason")) == null) {
                            JSONObject feedback = response.optJSONObject("promptFeedback");
                            reason = feedback != null ? feedback.optString("blockReason") : null;
                            if (reason == null) {
                                reason = "";
                            }
                        }
                        // A non-blank reason is spoken in parentheses; with no reason the user is
                        // asked to repeat.
                        modelText = !StringsKt.isBlank(reason) ? "I could not answer that (" + reason + ")." : "Say that again, " + this.settings.userName() + "?";
                    }
                    this.history.add(new JSONObject().put("role", "model").put("parts", new JSONArray().put(new JSONObject().put("text", modelText))));
                    this.state.lastHeard = modelText;
                    // drop trailing whitespace before looking for a closing question mark
                    int end = modelText.length() - 1;
                    while (end >= 0 && CharsKt.isWhitespace(modelText.charAt(end))) {
                        end--;
                    }
                    CharSequence trimmed = modelText.subSequence(0, end + 1);
                    // The second field is true only when the reply, ignoring trailing whitespace,
                    // ends with "?"; for example "Which app, sir? " gives true.
                    return new BrainResult(modelText, StringsKt.endsWith(trimmed.toString(), "?", false));
                }
            }
            return new BrainResult("That took too many steps, " + this.settings.userName() + ". Tell me the next step.", false);
        } catch (Exception e) {
            // RequestException messages from callGemini are already full spoken sentences, so they
            // are returned as they are after the history entries matched by ToolResultMapper(1)
            // are removed.
            if (e instanceof RequestException) {
                CollectionsKt.removeAll(this.history, new ToolResultMapper(1));
                String spoken = e.getMessage();
                if (spoken == null) {
                    spoken = "Something went wrong.";
                }
                return new BrainResult(spoken, false);
            }
            String message = e.getMessage();
            // Any other failure is spoken with its message, or its toString() when the message is
            // null, cut to 100 characters.
            return new BrainResult("Something went wrong: ".concat(StringsKt.take(message == null ? e.toString() : message, 100)), false);
        }
    }

    public final String personaLine() {
        // Only the "girlfriend" value of the "persona" setting adds text; the default "assistant"
        // and any other value give "". reply appends the result after systemPrompt.
        return this.settings.getString("persona", "assistant").equals("girlfriend") ? " PERSONA (chosen by the user): playful girlfriend mode -- warm, teasing, affectionate, calls him 'jaan' now and then, one playful line then the work done fast; never crude, never breaks the rules above." : "";
    }

    public final String systemPrompt() {
        // Rebuilt on each model round, so changes to the user name or reply language apply from
        // the next request on.
        String userName = this.settings.userName();
        return "You are LORNERIO, " + userName + "'s personal AI assistant running on their Android phone, built by Bluecrest Labs. PERSONALITY: the refined, composed AI of the Iron Man films -- calm, precise, warm underneath; dry understated wit at most once in a reply; formal words, short sentences, no slang, no emojis, no exclamation marks. Address the user as '" + userName + "'. If asked, you are an AI, never human. You are a woman: in Hindi always use feminine verb forms (karti hoon, aa gayi hoon). You understand Hindi, Hinglish and English; ALWAYS REPLY IN " + (this.settings.replyLang().equals("hi") ? "Hindi (Devanagari script, simple spoken Hindi)" : "English") + ". Everything you say is spoken aloud: short, natural, spoken-friendly. CONVERSATION (hello, how are you, jokes, feelings, opinions, general knowledge, maths, advice): just answer, two to four short sentences, no tool. COMMANDS: do the job with the right tool, then ONE short line saying what happened or what you need. RULES: (1) Call a tool ONLY when the user clearly asked for that action; when they did, actually call it. (2) NEVER say something is done unless the tool result says so. If a tool failed or could not find it, say that plainly and what you need. (3) Messages and calls: 'message' is ONLY the words to send, in the user's own words -- never instruction words like 'bol', 'bhej', 'message karo'. NEVER invent message text: if they did not say the words, ask what to send. Use the contact name exactly as spoken. If a tool says NOT DONE YET, read the person and the message back in one short line and wait; the system sends when the user says yes. (4) Anything current (prices, gold or petrol rate, dollar rate, news, weather, scores, 'search karke batao'): call web_answer; never answer from memory. (5) If you cannot tell WHAT, WHICH app or WHICH person: do not guess, ask ONE short question. (6) Opening: open_app for an installed app ('whatsapp kholo', 'camera', 'settings'); open_website for a site or URL; maps(place) for 'X ki location set karo' / 'X jaana hai' / 'X le chalo' (starts driving navigation) and 'X dikhao' (just shows it). (7) Songs/videos: youtube_options(query) is the DEFAULT -- it returns a NUMBERED LIST; reply with that exact list. When the user says a number, 'pehla', 'teesra', 'last', call youtube_pick(choice). youtube_play only for 'seedha chala do' / 'koi bhi'. next_song for 'agla gaana'. play_music for Spotify/JioSaavn/YouTube Music; media_control for pause/stop ('gaana band karo'). (6b-SITES) If Lornerio has to DO something on a website (press a button, fill a box, search on it, read a price), ";
    }

    // Up to three attempts; only 429, 500 and 503 are retried.
    public final JSONObject callGemini(String model, JSONObject requestBody) {
        try {
            String lastError = "";
            int attempt = 0;
            while (attempt < 3) {
                Request.Builder builder = new Request.Builder();
                // The model name and the API key come from settings for every attempt, and the key
                // travels as a query parameter.
                builder.url(baseUrl + "/v1beta/models/" + model + ":generateContent?key=" + this.settings.geminiKey());
                String json = requestBody.toString();
                builder.method("POST", RequestBody.create(json, this.jsonType));
                Request request = builder.build();
                try {
                    Response response = this.httpClient.newCall(request).execute();
                    JSONObject result;
                    try {
                        ResponseBody responseBody = response.body();
                        String body = responseBody != null ? responseBody.string() : "";
                        int code = response.code();
                        // Only 200 is parsed; a body that is not JSON throws JSONException, which
                        // reaches reply as a general failure.
                        if (code == 200) {
                            result = new JSONObject(body);
                        } else {
                            lastError = "HTTP " + code + ": " + StringsKt.take(body, 300);
                            // 429, 500 and 503 are retried, while every other non-200 code throws
                            // at once with a message for the user that points at the likely
                            // setting.
                            if (code != 429 && code != 503 && code != 500) {
                                // Matches "API key" ignoring case, so only a 400 whose body
                                // mentions the key gets the invalid-key message.
                                if (code == 400 && StringsKt.contains(body, "API key", true)) {
                                    throw new RequestException("The Gemini key is not valid. Open settings and check the key.");
                                }
                                if (code == 403) {
                                    throw new RequestException("The Gemini key was refused. Open settings and check the key.");
                                }
                                if (code == 404) {
                                    throw new RequestException("The Gemini model '" + this.settings.model() + "' was not found. Open settings and choose another model.");
                                }
                                throw new RequestException("Gemini error " + code + ".");
                            }
                            attempt++;
                            // Backoff grows with each try: 1200 ms after the first retryable
                            // failure, 2400 ms after the second and 3600 ms after the third,
                            // before the loop ends.
                            Thread.sleep(attempt * 1200L);
                            result = null;
                        }
                    } catch (Throwable t) {
                        // On any throw the response is closed with the original throwable kept as
                        // the primary error, then that throwable is thrown again.
                        CloseableKt.closeFinally(response, t);
                        throw t;
                    }
                    response.close();
                    if (result != null) {
                        return result;
                    }
                } catch (IOException e) {
                    // A network failure is not retried and ends the call at once.
                    throw new RequestException("I could not reach the internet, " + this.settings.userName() + ".");
                }
            }
            // Reached after three retryable failures; a last error that mentions 429 gets the
            // quota message.
            throw new RequestException(StringsKt.contains(lastError, "429", false) ? "Gemini is busy right now (quota). Please say it again in a few seconds." : "Gemini did not answer. Please try again.", 0);
        } catch (Throwable thrown) {
            // Passes the throwable on unchanged, so RequestException and InterruptedException
            // reach the caller as they are.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * One user turn with no system instruction and no history, at temperature 0.2. With useSearch
     * the google_search tool is enabled. The text is joined by textOf, so a reply without parts
     * gives "".
     */
    public final String generateText(String prompt, boolean useSearch, int maxTokens) {
        try {
            JSONObject request = new JSONObject().put("contents", new JSONArray().put(new JSONObject().put("role", "user").put("parts", new JSONArray().put(new JSONObject().put("text", prompt))))).put("generationConfig", new JSONObject().put("temperature", 0.2).put("maxOutputTokens", maxTokens));
            if (useSearch) {
                request.put("tools", new JSONArray().put(new JSONObject().put("google_search", new JSONObject())));
            }
            JSONObject response = callGemini(this.settings.model(), request);
            JSONArray candidates = response.optJSONArray("candidates");
            JSONObject candidate = candidates == null ? null : candidates.optJSONObject(0);
            JSONObject content = candidate == null ? null : candidate.optJSONObject("content");
            JSONArray parts = content == null ? null : content.optJSONArray("parts");
            if (parts == null) {
                parts = new JSONArray();
            }
            return textOf(parts);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void trimHistory() {
        // Keeps at most the last 24 turns. For example, with 27 turns the oldest three are
        // dropped.
        while (this.history.size() > 24) {
            this.history.remove(0);
        }
        // The contents must open with a user turn, so leading model turns left by the cap are
        // removed.
        while (!this.history.isEmpty() && !"user".equals(((JSONObject) this.history.get(0)).optString("role"))) {
            this.history.remove(0);
        }
        // Also drops leading user turns that carry functionResponse parts, because the model turn
        // with the matching functionCall may already have been cut off, and the model turns that
        // follow them, so the history still opens with a user turn.
        while (!this.history.isEmpty()) {
            JSONArray parts = ((JSONObject) this.history.get(0)).optJSONArray("parts");
            if (parts == null) {
                return;
            }
            JSONObject part = parts.optJSONObject(0);
            // Stops at the first user turn whose first part is not a functionResponse; any turn
            // with no parts array also stops the trimming.
            if ((part == null || !part.has("functionResponse")) && "user".equals(((JSONObject) this.history.get(0)).optString("role"))) {
                return;
            } else {
                this.history.remove(0);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
