/*
 * Robolectric tests for the screen tools, which read and act on other apps through
 * ScreenAccessibilityService. Each test builds a fake accessibility tree under one root node that
 * is attached to the service as its active window. It then invokes tool callbacks, either as
 * numbered ToolDispatchB/ToolDispatchC cases or by registry name. The checks look at the reply
 * text, the actions recorded on each node, the global actions and gestures the service dispatched,
 * and the activities started. Model hooks on AssistantTools (think, thinkSteps, thinkImage) are
 * swapped for lambdas, so agent loops run on scripted replies.
 */
package com.lornerio.bridge;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.view.accessibility.AccessibilityEvent.*;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.net.Uri;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import commands.CommandHandler;
import settings.Prefs;

@RunWith(RobolectricTestRunner.class)
public class ScreenToolsTest {
    Application app = RuntimeEnvironment.getApplication();
    ScreenAccessibilityService service;
    AssistantTools tools;
    AccessibilityNodeInfo root;

    @Before
    public void setUp() {
        // Robolectric builds and creates the service, but onServiceConnected must still be called
        // by hand before the tools can act through it.
        service = Robolectric.setupService(ScreenAccessibilityService.class);
        service.onServiceConnected();
        tools = new AssistantTools(app, new Prefs(app, 0));
        // Every test starts on a screen owned by com.example.shop; tests that need another app
        // call screen() again before adding nodes.
        screen("com.example.shop");
    }

    /**
     * Replaces the active-window root, so nodes added before this call are no longer on screen;
     * node() always attaches to the current root.
     */
    void screen(String pkg) {
        root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        shadowOf(service).setRootInActiveWindow(root);
    }

    /** A visible node, a 100 px high row at [top]. */
    AccessibilityNodeInfo node(String text, String desc, String rid, int top) {
        // Each node spans x 0..400 and y top..top+100, so the readout's centre is top+50; a node
        // at top=100 reads as y=150.
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setText(text);
        n.setContentDescription(desc);
        n.setViewIdResourceName(rid);
        n.setBoundsInScreen(new Rect(0, top, 400, top + 100));
        n.setVisibleToUser(true);
        n.setClickable(true);
        n.setClassName("android.widget.TextView");
        // Children keep insertion order, and the screen readouts and index-based taps in these
        // tests follow that order.
        shadowOf(root).addChild(n);
        return n;
    }

    /**
     * An empty, editable, focused node, which the typing and search tools are expected to fill
     * through ACTION_SET_TEXT.
     */
    AccessibilityNodeInfo field(String rid, int top) {
        var n = node(null, null, rid, top);
        n.setEditable(true);
        n.setFocused(true);
        return n;
    }

    /**
     * Registers a MAIN/LAUNCHER activity so that opening the package by launcher intent resolves;
     * no label is set, so replies name the package itself.
     */
    void installApp(String pkg) {
        var main = new ComponentName(pkg, pkg + ".Main");
        var launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    static String call(PcApi api, String path, String body) {
        return api.routeRequest("POST", path, body, false).getBody();
    }

    static Object run(Object tool, String json) throws Exception {
        // Tool callbacks are Kotlin one-argument functions taking a JSONObject; org.json accepts
        // the single-quoted JSON used throughout.
        return ((kotlin.jvm.functions.Function1) tool).invoke(new JSONObject(json));
    }

    /** The tool's own callback from the registry. */
    Object tool(String name, String json) throws Exception {
        // The first entry with a matching name wins; a missing name fails the test with that name
        // as the message.
        for (ToolEntry t : tools.tools) if (t.name.equals(name)) return run(t.callback, json);
        throw new AssertionError(name);
    }

    static String typed(AccessibilityNodeInfo n) {
        // Returns the text of the first ACTION_SET_TEXT done on the node, or null if nothing was
        // typed.
        for (android.util.Pair<Integer, android.os.Bundle> a : shadowOf(n).getPerformedActionsWithArgs()) {
            if (a.first == ACTION_SET_TEXT) return a.second.getString(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
        }
        return null;
    }

    static boolean clicked(AccessibilityNodeInfo n) {
        return shadowOf(n).getPerformedActions().contains(ACTION_CLICK);
    }

    @Test
    public void screenToolsSayTheServiceIsOff() throws Exception {
        // Once the service is destroyed, a screen action returns the tools' fixed "accessibility
        // off" message instead of acting.
        service.onDestroy();
        assertEquals(tools.accessibilityOffMessage, run(new ToolDispatchB(tools, 22), "{'what':'Buy'}"));
    }

    @Test
    public void readsTapsTypesPressesAndScrolls() throws Exception {
        var send = node("Send money to bank", null, "", 100);
        var box = field("com.example.shop:id/note", 300);
        // The readout gives the class's simple name, the centre y, the quoted text ('' when empty)
        // and flags, one node per line: the field at top=300 reads y=350.
        assertEquals("TextView y=150  'Send money to bank' [clickable]\nTextView y=350  '' [editable] [clickable]", run(new ToolDispatchB(tools, 20), "{}"));
        // The lower-case partial "send money" is enough to match the node's full text "Send money
        // to bank".
        assertEquals("Tapped 'Send money to bank'.", run(new ToolDispatchB(tools, 22), "{'what':'send money'}"));
        assertTrue(clicked(send));
        assertEquals("Typed.", run(new ToolDispatchB(tools, 23), "{'text':'rent'}"));
        assertEquals("rent", typed(box));
        assertEquals("Pressed back.", run(new ToolDispatchB(tools, 24), "{'key':'back'}"));
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        // An unrecognised key name is reported back and does not dispatch a global action.
        assertEquals("Unknown key 'jump'.", run(new ToolDispatchB(tools, 24), "{'key':'jump'}"));
        assertEquals("Scrolled down.", run(new ToolDispatchB(tools, 25), "{'direction':'down'}"));
        // Scrolling is done as one dispatched gesture, not as a node action.
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
        // The app must be launchable before the open-and-read case can start it; its reply is
        // "Opened" plus the same screen readout.
        installApp("com.example.shop");
        assertEquals("Opened com.example.shop. TextView y=150  'Send money to bank' [clickable]\nTextView y=350  '' [editable] [clickable]",
            run(new ToolDispatchC(tools, 16), "{'app':'shop'}"));
        assertEquals("com.example.shop", shadowOf(app).getNextStartedActivity().getPackage());
    }

    /** Robolectric's screenshot buffer can't be wrapped as a bitmap: a 1440 x 3200 screen instead. */
    @Implements(Bitmap.class)
    public static class ScreenBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace space) {
            // Any screenshot buffer becomes a blank 1440 x 3200 bitmap, so the scaling check below
            // has known screen dimensions.
            return Bitmap.createBitmap(1440, 3200, Bitmap.Config.ARGB_8888);
        }
    }

    @Test
    @Config(shadows = ScreenBitmap.class)
    public void screenshotIsSavedAndTheImageAgentTapsWhatItSees() throws Exception {
        var saved = new ByteArrayOutputStream();
        // The screenshot's bytes land in this stream only if the tool writes to this exact
        // MediaStore URI.
        shadowOf(app.getContentResolver()).registerOutputStream(
            Uri.parse("content://media/external/images/media/1"), saved);
        assertEquals("Screenshot saved in Pictures/Lornerio.", run(new ToolDispatchC(tools, 18), "{}"));
        assertTrue(saved.size() > 0);
        // Each model call takes the next scripted reply: one tap, then done; a third call would
        // throw NoSuchElementException.
        var replies = Arrays.asList("{'action':'tap','x':360,'y':100}", "{'action':'done','say':'Opened it.'}").iterator();
        tools.thinkImage = (prompt, image) -> replies.next();
        assertEquals("Opened it.", run(new ToolDispatchC(tools, 7), "{'goal':'open offers'}"));
        // 360 px in the 720 px picture is 720 px on the 1440 px screen.
        var tap = shadowOf(shadowOf(service).getGesturesDispatched().get(0).description().getStroke(0).getPath());
        // y scales by the same factor of 2 as x, so 100 in the picture becomes 200 on screen.
        assertEquals("720.0,200.0", tap.getPoints().get(0).getX() + "," + tap.getPoints().get(0).getY());
    }

    @Test
    public void agentFollowsThinkStepsAndInAppSearchTypesTheQuery() throws Exception {
        var offers = node("Offers", null, "", 100);
        var search = field("com.example.shop:id/search_src_text", 300);
        // Index 0 is the first node added, "Offers", so the agent's tap lands on it.
        var replies = Arrays.asList("{'action':'tap','index':0}", "{'action':'done','say':'Offers are open.'}").iterator();
        tools.thinkSteps = prompt -> replies.next();
        assertEquals("Offers are open.", run(new ToolDispatchB(tools, 26), "{'goal':'show offers'}"));
        assertTrue(clicked(offers));
        // The in-app search types into the field whose id ends in search_src_text.
        assertEquals("Searched 'pizza' in the app.", run(new ToolDispatchB(tools, 27), "{'query':'pizza'}"));
        assertEquals("pizza", typed(search));
    }

    @Test
    public void theScreenTextGoesToTheModelToTranslateSummarizeOrAnswer() throws Exception {
        node("Total: Rs 499", null, "", 100);
        // An echoing model makes each reply end with the prompt it was given, so the rows below
        // check the tail of each prompt.
        tools.think = prompt -> "Model: " + prompt;
        String line = "TextView y=150  'Total: Rs 499' [clickable]";
        String[][] rows = {
            {"translate_screen", "{'language':'Hindi'}", "screen text into Hindi. Reply with ONLY the translation:\n" + line},
            {"summarize_chat", "{}", "in the user's language:\n" + line},
            {"answer_from_screen", "{'question':'what is the total?'}", "Question: what is the total?\nScreen: " + line},
        };
        // The tool name is the failure message, which shows the row that broke.
        for (String[] r : rows) assertTrue(r[0], tool(r[0], r[1]).toString().endsWith(r[2]));
    }

    @Test
    public void appsAreOpenedSearchedAndHandedToTheAgent() throws Exception {
        installApp("com.example.shop");
        installApp("in.swiggy.android");
        var search = field("com.example.shop:id/search_src_text", 100);
        String screen = "TextView y=150  '' [editable] [clickable]";
        assertEquals("Opened com.example.shop. " + screen, tool("open_app_and_read", "{'app':'shop'}"));
        // The food order starts the swiggy package, then types into the search field of the tree
        // already on screen.
        assertEquals("Searched 'pizza' in in.swiggy.android.", tool("order_food", "{'item':'pizza'}"));
        assertEquals("in.swiggy.android", shadowOf(app).getNextStartedActivity().getPackage());
        assertEquals("pizza", typed(search));
        tools.think = prompt -> "Model: " + prompt;
        // The check prompt holds the search tool's own reply in parentheses, followed by the
        // screen readout.
        assertTrue(tool("check_in_app", "{'what':'paneer','app':'shop'}").toString()
            .contains("After searching 'paneer' in shop (Searched 'paneer' in com.example.shop.), the screen shows: " + screen));
        var goals = new java.util.ArrayList<String>();
        // Records the goal sentence from each agent prompt, the text from "Goal:" up to ". App in
        // front", and ends the loop at once, so each tool replies "Done.".
        tools.thinkSteps = prompt -> { goals.add(prompt.substring(prompt.indexOf("Goal:"), prompt.indexOf(". App in front"))); return "{'action':'done'}"; };
        assertEquals("Done.", tool("add_to_cart", "{'product':'running shoes'}"));
        assertEquals("Done.", tool("open_chat", "{'name':'Asha','app':'Telegram'}"));
        assertTrue(goals.get(0), goals.get(0).startsWith("Goal: \"Open the Amazon app, search 'running shoes', open the best matching product"));
        // The app name is passed on in lower case inside a fixed goal that forbids sending.
        assertEquals("Goal: \"Open the telegram app and open the chat / conversation with Asha. Do not send anything.\"", goals.get(1));
    }

    @Test
    public void whatsAppChatsOpenByNameThroughItsSearchBox() throws Exception {
        installApp("com.whatsapp");
        screen("com.whatsapp");
        // With the search box at top 0 and the row at 100, the chat readout lists y=50 and y=150
        // in that order.
        var search = field("com.whatsapp:id/search_input", 0);
        var row = node("Asha", null, "com.whatsapp:id/conversations_row_contact_name", 100);
        // Opening a WhatsApp chat types the name into the search box and then clicks the matching
        // conversation row.
        assertEquals("Opened the chat with Asha.", tool("open_chat", "{'name':'Asha'}"));
        assertEquals("Asha", typed(search));
        assertTrue(clicked(row));
        assertEquals("Chat with Asha: TextView y=50  '' [editable] [clickable]\nTextView y=150  'Asha' [clickable]",
            tool("read_whatsapp_chat", "{'name':'Asha'}"));
    }

    @Test
    public void whatsAppSendsCallsAndRepliesInTheOpenChat() throws Exception {
        installApp("com.whatsapp");
        screen("com.whatsapp");
        node("Asha", null, "com.whatsapp:id/conversation_contact_name", 0);
        var call = node(null, "Voice call", "", 100);
        var entry = field("com.whatsapp:id/entry", 2000);
        var send = node(null, "Send", "com.whatsapp:id/send", 2100);
        // The WhatsApp link keeps only the digits, so "+91 98765 43210" becomes
        // wa.me/919876543210.
        assertEquals("Sent on WhatsApp to +91 98765 43210.", new ServiceCallTask(tools, "+91 98765 43210", "hello", 1).invoke());
        assertEquals(Uri.parse("https://wa.me/919876543210"), shadowOf(app).getNextStartedActivity().getData());
        assertEquals("hello", typed(entry));
        assertTrue(clicked(send));
        assertEquals("Calling +919876543210 on WhatsApp.", run(new ToolDispatchC(tools, 2), "{'to':'+919876543210'}"));
        assertTrue(clicked(call));
        // The reply only asks for confirmation, naming the contact read off the screen; the
        // message is sent when the pending action is invoked.
        assertTrue(run(new ToolDispatchC(tools, 3), "{'text':'on my way'}").toString().contains("Reply to Asha: \"on my way\""));
        assertEquals("Sent.", tools.pendingAction.getSecond().invoke());
    }

    @Test
    public void youTubeAdsAreSkippedResultsReadOffTheScreenAndTheButtonsOnScreenPressed() throws Exception {
        screen("com.google.android.youtube");
        var skip = node("Skip ad", null, "", 100);
        var next = node(null, "Next video", "", 200);
        var card = node("Kesariya full song - 4 minutes - 1M views", null, "", 300);
        var end = node(null, "End call", "", 400);
        int top = 400;
        // top is increased before each use, so the four extra results sit at 500, 600, 700 and
        // 800, below the End call button.
        for (String v : new String[] {"lofi flip", "slowed reverb", "acoustic cover", "piano version"}) node("Kesariya " + v + " - 3 minutes", null, "", top += 100);
        assertEquals("YouTube ad skipper is on.", run(new ToolDispatchC(tools, 8), "{'on':'yes'}"));
        // With the skipper on, a content change in the YouTube window is enough to click the "Skip
        // ad" node.
        service.onAccessibilityEvent(event(TYPE_WINDOW_CONTENT_CHANGED, null, null));
        assertTrue(clicked(skip));
        assertEquals("Playing the next video.", run(new ToolDispatchC(tools, 23), "{}"));
        assertTrue(clicked(next));
        // The search page can't be reached: the list is read off YouTube's own results screen.
        AssistantTools.youtubeBaseUrl = "http://127.0.0.1:1";
        // Result titles are cut at the first " - ", and rows without one, like the buttons, are
        // left out; only the five result rows are numbered.
        assertEquals("1) Kesariya full song\n2) Kesariya lofi flip\n3) Kesariya slowed reverb\n4) Kesariya acoustic cover\n"
            + "5) Kesariya piano version\nSay the number.", run(new ToolDispatchB(tools, 17), "{'query':'kesariya'}"));
        assertEquals("https://www.youtube.com/results?search_query=kesariya", shadowOf(app).getNextStartedActivity().getDataString());
        // "pehla" selects item 1 from the list just read, and the matching card on screen is
        // clicked.
        assertEquals("Playing on YouTube: Kesariya full song.", run(new ToolDispatchB(tools, 99), "{'choice':'pehla'}"));
        assertTrue(clicked(card));
        assertEquals("Call ended.", run(new ToolDispatchC(tools, 24), "{}"));
        assertTrue(clicked(end));
    }

    /**
     * The event takes the current root's package, so events count as coming from the app on
     * screen.
     */
    AccessibilityEvent event(int type, String text, AccessibilityNodeInfo source) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(root.getPackageName());
        if (text != null) e.getText().add(text);
        if (source != null) shadowOf(e).setSourceNode(source);
        return e;
    }

    @Test
    public void taughtRoutineIsWatchedSavedReplayedAndForgotten() throws Exception {
        installApp("com.example.shop");
        var start = node("Start run", null, "com.example.shop:id/start", 100);
        var distance = field("com.example.shop:id/distance", 300);
        // Training is driven through the activity's PcApi routes, not through a tool.
        var api = Robolectric.buildActivity(HudActivity.class).setup().get().pcApi;
        assertTrue(call(api, "/api/train/start", "").contains("Watching"));
        service.onAccessibilityEvent(event(TYPE_WINDOW_STATE_CHANGED, null, null));
        service.onAccessibilityEvent(event(TYPE_VIEW_CLICKED, "Start run", start));
        service.onAccessibilityEvent(event(TYPE_VIEW_TEXT_CHANGED, "5", distance));
        service.onAccessibilityEvent(event(TYPE_VIEW_TEXT_CHANGED, "5 km", distance));
        // The four events are saved as three steps; replay below types only the last text, "5 km".
        assertEquals(3, new JSONObject(call(api, "/api/train/stop", "{\"name\":\"morning run\"}")).getInt("steps"));
        assertTrue(call(api, "/api/train/list", "").contains("{\"morning run\":{\"steps\":3"));
        // The routine is asked for by a different phrase, and the reply names the saved routine.
        assertEquals("Done: morning run.", run(new ToolDispatchC(tools, 15), "{'name':'start my run'}"));
        assertEquals("com.example.shop", shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(clicked(start));
        assertEquals("5 km", typed(distance));
        // The name is matched regardless of case, and the reply uses the stored lower-case name.
        assertTrue(call(api, "/api/train/forget", "{\"name\":\"Morning Run\"}").contains("Forgot 'morning run'."));
    }

    @Test
    public void screenRecordingAsksAndroidForTheScreen() throws Exception {
        assertTrue(run(new ToolDispatchC(tools, 17), "{}").toString().startsWith("Screen recording started"));
        var ask = shadowOf(app).getNextStartedActivity();
        // Recording first sends the user to HudActivity with the consent action.
        assertEquals(CommandHandler.RECORD_CONSENT, ask.getAction());
        var hud = Robolectric.buildActivity(HudActivity.class, ask).setup().get();
        // HudActivity, opened with that intent, asks Android for screen capture through a result
        // request.
        assertEquals(CommandHandler.CONSENT_REQUEST, shadowOf(hud).getNextStartedActivityForResult().requestCode);
        // Stopping when nothing is recording is reported as a failure.
        assertEquals("Recording failed: Not recording.", run(new ToolDispatchC(tools, 17), "{'action':'stop'}"));
    }
}
