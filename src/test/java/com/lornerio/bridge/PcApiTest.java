/*
 * Calls HudActivity's PC API router directly, without HTTP, with Gemini and Groq stubs behind it.
 * It covers command replies and their spoken form, the persona, setup and key tests, and the
 * device, bridge and call routes. Every call checks that the answer type is json and folds the
 * HTTP status into the parsed body under http, so one object carries both. Each test gets a fresh
 * activity and fresh stubs, and the stubs are closed afterwards.
 */
package com.lornerio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lornerio.stubs.GeminiStub;
import com.lornerio.stubs.GroqStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PcApiTest {
    GeminiStub gemini;
    GroqStub groq;
    HudActivity activity;

    @Before
    public void launch() throws Exception {
        gemini = new GeminiStub().start();
        groq = new GroqStub().start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HudActivity.class)
                .putExtra("gemini_url", gemini.url()).putExtra("groq_url", groq.url()).putExtra("gemini_key", "k1");
        activity = Robolectric.buildActivity(HudActivity.class, intent).setup().get();
    }

    @After
    public void stop() {
        gemini.close();
        groq.close();
    }

    /**
     * Adds the status under http, which would overwrite an http field already in the body.
     */
    JSONObject call(String method, String path, String body) throws Exception {
        ActionMessage answer = activity.getPcApi().routeRequest(method, path, body, false);
        assertEquals("json", answer.getType());
        return new JSONObject(answer.getBody()).put("http", answer.getStatus());
    }

    @Test
    public void commandRepliesAreShortenedForSpeech() throws Exception {
        // In chat mode the stub's echo comes back unchanged in both reply and speak.
        JSONObject r = call("POST", "/api/command", "{\"text\":\"hello there\",\"mode\":\"chat\"}");
        assertEquals("You said: hello there", r.getString("reply"));
        assertEquals("You said: hello there", r.getString("speak"));
        r = call("POST", "/api/command", "{\"text\":\"pick one\\n1) tea\\n2) coffee\\n3) water\",\"mode\":\"chat\"}");
        // A numbered list is cut from the spoken form and replaced with a prompt: the three
        // options after "pick one" become "Say the number.".
        assertEquals("You said: pick one Say the number.", r.getString("speak"));
        // Text made only of spaces gives an empty reply.
        assertEquals("", call("POST", "/api/command", "{\"text\":\"  \"}").getString("reply"));
        // A pending plan is reported once: the first command after setPlanPending(true) carries
        // plan, and the next one does not.
        activity.getPcApi().setPlanPending(true);
        assertTrue(call("POST", "/api/command", "{\"text\":\"hi\",\"mode\":\"chat\"}").getBoolean("plan"));
        assertFalse(call("POST", "/api/command", "{\"text\":\"hi\",\"mode\":\"chat\"}").has("plan"));
        assertFalse(activity.brain.history.isEmpty());
        // Trimming tool-call turns off the front still leaves the history opening with a user turn.
        for (int i = 0; i < 7; i++) call("POST", "/api/command", "{\"text\":\"get_time {}\"}");
        // Index 0 must be a user turn, not a tool or model turn left over from the trim.
        assertEquals("user", ((JSONObject) activity.brain.history.get(0)).getString("role"));
        call("POST", "/api/clear-chat", "");
        assertEquals(0, activity.brain.history.size());
    }

    @Test
    public void personaIsListedAndChosen() throws Exception {
        // With nothing chosen the persona is assistant; a known mode sticks, and an unknown one is
        // refused with a message.
        assertEquals("assistant", call("GET", "/api/persona", "").getString("mode"));
        JSONObject r = call("POST", "/api/persona", "{\"mode\":\"girlfriend\"}");
        assertTrue(r.getBoolean("ok"));
        assertEquals("girlfriend", call("GET", "/api/persona", "").getString("mode"));
        assertEquals("Unknown personality.", call("POST", "/api/persona", "{\"mode\":\"pirate\"}").getString("msg"));
    }

    @Test
    public void setupSavesAndTestsKeys() throws Exception {
        // A single save sets name, language, Groq key, accepted terms and done together.
        call("POST", "/api/setup/save", "{\"name\":\"Asha\",\"lang\":\"hindi\",\"groq_key\":\"gsk_good\",\"accept_terms\":true,\"done\":true}");
        JSONObject s = call("GET", "/api/setup/state", "");
        assertEquals("Asha", s.getString("name"));
        assertEquals("hindi", s.getString("lang"));
        assertTrue(s.getBoolean("done") && s.getBoolean("terms"));
        // The saved Groq key is shown as three dots and its last four characters: gsk_good becomes
        // ...good.
        assertEquals("...good", s.getJSONObject("groq").getString("tail"));
        // Key tests go to the stubs: Gemini accepts k2 and refuses bad, and Groq accepts gsk_x.
        assertEquals("Works. Gemini answered.", call("POST", "/api/setup/test-key", "{\"provider\":\"gemini\",\"key\":\"k2\"}").getString("msg"));
        assertEquals("Gemini refused this key. Check it and try again.",
                call("POST", "/api/setup/test-key", "{\"provider\":\"gemini\",\"key\":\"bad\"}").getString("msg"));
        assertEquals("Works. Groq answered.", call("POST", "/api/setup/test-key", "{\"provider\":\"groq\",\"key\":\"gsk_x\"}").getString("msg"));
    }

    @Test
    public void thePhoneIsTheOnlyDeviceAndTheRestAnswerIdle() throws Exception {
        // Only the phone itself is listed, with id this-phone.
        JSONObject devices = call("GET", "/api/devices", "");
        assertEquals("this-phone", devices.getJSONArray("phones").getJSONObject(0).getString("id"));
        assertEquals("Lornerio", devices.getString("assistant"));
        assertEquals("Working on this phone, sir.", call("POST", "/api/select", "{\"kind\":\"phone\"}").getString("said"));
        // The bridge lists no devices, pairing fails, and the call routes report idle, ignore a
        // turn and have no recording.
        assertEquals(0, call("GET", "/api/bridge/status", "").getJSONArray("devices").length());
        assertFalse(call("POST", "/api/phone/pair", "").getBoolean("ok"));
        assertTrue(call("POST", "/api/page-state", "{\"visible\":true}").getBoolean("ok"));
        assertEquals("idle", call("GET", "/api/call/state", "").getString("status"));
        assertTrue(call("POST", "/api/call/turn", "").getBoolean("ignored"));
        assertEquals("No call.", call("GET", "/api/call/recording", "").getString("msg"));
    }
}
