package com.lornerio.bridge;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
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
import android.provider.MediaStore;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyPath;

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
        service = Robolectric.setupService(ScreenAccessibilityService.class);
        service.onServiceConnected();
        tools = new AssistantTools(app, new Prefs(app, 0));
        screen("com.example.shop");
    }

    void screen(String pkg) {
        root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        shadowOf(service).setRootInActiveWindow(root);
    }

    /** A visible node on the screen, a 100 px high row at [top]. */
    AccessibilityNodeInfo node(String text, String desc, String rid, int top) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setText(text);
        n.setContentDescription(desc);
        n.setViewIdResourceName(rid);
        n.setBoundsInScreen(new Rect(0, top, 400, top + 100));
        n.setVisibleToUser(true);
        n.setClickable(true);
        n.setClassName("android.widget.TextView");
        shadowOf(root).addChild(n);
        return n;
    }

    AccessibilityNodeInfo field(String rid, int top) {
        AccessibilityNodeInfo n = node(null, null, rid, top);
        n.setEditable(true);
        n.setFocused(true);
        return n;
    }

    static Object run(Object dispatcher, String json) throws Exception {
        return ((kotlin.jvm.functions.Function1<Object, Object>) dispatcher).invoke(new JSONObject(json));
    }

    /** The text first set into the field. */
    static String typed(AccessibilityNodeInfo n) {
        for (android.util.Pair<Integer, android.os.Bundle> a : shadowOf(n).getPerformedActionsWithArgs()) {
            if (a.first == ACTION_SET_TEXT) return a.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
        }
        return null;
    }

    static boolean clicked(AccessibilityNodeInfo n) {
        return shadowOf(n).getPerformedActions().contains(ACTION_CLICK);
    }

    @Test
    public void screenToolsSayTheServiceIsOff() throws Exception {
        service.onDestroy();
        assertEquals(tools.accessibilityOffMessage, run(new ToolDispatchB(tools, 22), "{\"what\":\"Buy\"}"));
    }

    @Test
    public void readsTheScreenOneLinePerElement() throws Exception {
        node("Cart total Rs 450", null, "com.example.shop:id/total", 200);
        assertEquals("TextView y=250  'Cart total Rs 450' [clickable]", run(new ToolDispatchB(tools, 20), "{}"));
    }

    @Test
    public void tapsTypesPressesAndScrolls() throws Exception {
        AccessibilityNodeInfo send = node("Send money to bank", null, "", 100);
        AccessibilityNodeInfo box = field("com.example.shop:id/note", 300);
        assertEquals("Tapped 'Send money to bank'.", run(new ToolDispatchB(tools, 22), "{\"what\":\"send money\"}"));
        assertTrue(clicked(send));
        assertEquals("Typed.", run(new ToolDispatchB(tools, 23), "{\"text\":\"rent\"}"));
        assertEquals("rent", typed(box));
        assertEquals("Pressed back.", run(new ToolDispatchB(tools, 24), "{\"key\":\"back\"}"));
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        assertEquals("Unknown key 'jump'.", run(new ToolDispatchB(tools, 24), "{\"key\":\"jump\"}"));
        assertEquals("Scrolled down.", run(new ToolDispatchB(tools, 25), "{\"direction\":\"down\"}"));
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
    }

    /** Robolectric's screenshot buffer can't be wrapped as a bitmap; this hands back a 1440 x 3200 screen. */
    @Implements(Bitmap.class)
    public static class ScreenBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace space) {
            return Bitmap.createBitmap(1440, 3200, Bitmap.Config.ARGB_8888);
        }
    }

    @Test
    @Config(shadows = ScreenBitmap.class)
    public void screenshotIsSavedAndTheImageAgentTapsWhatItSees() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        assertEquals("Screenshot saved in Pictures/Lornerio.", run(new ToolDispatchC(tools, 18), "{}"));
        assertTrue(saved.size() > 0);

        Iterator<String> replies = Arrays.asList("{\"action\":\"tap\",\"x\":360,\"y\":100}", "{\"action\":\"done\",\"say\":\"Opened it.\"}").iterator();
        tools.thinkImage = (prompt, image) -> replies.next();
        assertEquals("Opened it.", run(new ToolDispatchC(tools, 7), "{\"goal\":\"open offers\"}"));
        // 360 px in the 720 px picture is 720 px on the 1440 px screen.
        ShadowLegacyPath tap = Shadow.extract(shadowOf(service).getGesturesDispatched().get(0).description().getStroke(0).getPath());
        assertEquals("720.0,200.0", tap.getPoints().get(0).getX() + "," + tap.getPoints().get(0).getY());
    }

    @Test
    public void agentFollowsThinkStepsAndInAppSearchTypesTheQuery() throws Exception {
        AccessibilityNodeInfo offers = node("Offers", null, "", 100);
        AccessibilityNodeInfo search = field("com.example.shop:id/search_src_text", 300);
        Iterator<String> replies = Arrays.asList("{\"action\":\"tap\",\"index\":0}", "{\"action\":\"done\",\"say\":\"Offers are open.\"}").iterator();
        tools.thinkSteps = prompt -> replies.next();
        assertEquals("Offers are open.", run(new ToolDispatchB(tools, 26), "{\"goal\":\"show offers\"}"));
        assertTrue(clicked(offers));
        assertEquals("Searched 'pizza' in the app.", run(new ToolDispatchB(tools, 27), "{\"query\":\"pizza\"}"));
        assertEquals("pizza", typed(search));
    }

    @Test
    public void whatsAppSendsCallsAndRepliesInTheOpenChat() throws Exception {
        shadowOf(app.getPackageManager()).installPackage(pkg("com.whatsapp"));
        screen("com.whatsapp");
        node("Asha", null, "com.whatsapp:id/conversation_contact_name", 0);
        AccessibilityNodeInfo call = node(null, "Voice call", "", 100);
        AccessibilityNodeInfo entry = field("com.whatsapp:id/entry", 2000);
        AccessibilityNodeInfo send = node(null, "Send", "com.whatsapp:id/send", 2100);
        assertEquals("Sent on WhatsApp to +91 98765 43210.", new ServiceCallTask(tools, "+91 98765 43210", "hello", 1).invoke());
        assertEquals(Uri.parse("https://wa.me/919876543210"), shadowOf(app).getNextStartedActivity().getData());
        assertEquals("hello", typed(entry));
        assertTrue(clicked(send));
        assertEquals("Calling +919876543210 on WhatsApp.", run(new ToolDispatchC(tools, 2), "{\"to\":\"+919876543210\"}"));
        assertTrue(clicked(call));
        assertTrue(run(new ToolDispatchC(tools, 3), "{\"text\":\"on my way\"}").toString().contains("Reply to Asha: \"on my way\""));
        assertEquals("Sent.", tools.pendingAction.getSecond().invoke());
    }

    static android.content.pm.PackageInfo pkg(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    @Test
    public void youTubeAdsAreSkippedAndTheButtonsOnScreenPressed() throws Exception {
        screen("com.google.android.youtube");
        AccessibilityNodeInfo skip = node("Skip ad", null, "", 100);
        AccessibilityNodeInfo next = node(null, "Next video", "", 200);
        AccessibilityNodeInfo card = node("Kesariya full song - 4 minutes - 12M views", null, "", 300);
        AccessibilityNodeInfo end = node(null, "End call", "", 400);
        assertEquals("YouTube ad skipper is on.", run(new ToolDispatchC(tools, 8), "{\"on\":\"yes\"}"));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.google.android.youtube");
        service.onAccessibilityEvent(event);
        assertTrue(clicked(skip));
        assertEquals("Playing the next video.", run(new ToolDispatchC(tools, 23), "{}"));
        assertTrue(clicked(next));
        tools.lastResult = Collections.singletonList("Kesariya full song");
        assertEquals("Playing on YouTube: Kesariya full song.", run(new ToolDispatchB(tools, 99), "{\"choice\":\"pehla\"}"));
        assertTrue(clicked(card));
        assertEquals("Call ended.", run(new ToolDispatchC(tools, 24), "{}"));
        assertTrue(clicked(end));
    }

    AccessibilityEvent event(int type, String text, AccessibilityNodeInfo source) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName("com.example.shop");
        if (text != null) e.getText().add(text);
        if (source != null) ((ShadowAccessibilityRecord) Shadow.extract(e)).setSourceNode(source);
        return e;
    }

    @Test
    public void taughtRoutineIsWatchedSavedReplayedAndForgotten() throws Exception {
        ComponentName main = new ComponentName("com.example.shop", "com.example.shop.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        AccessibilityNodeInfo start = node("Start run", null, "com.example.shop:id/start", 100);
        AccessibilityNodeInfo distance = field("com.example.shop:id/distance", 300);
        PcApi api = Robolectric.buildActivity(HudActivity.class).setup().get().pcApi;

        assertTrue(api.routeRequest("POST", "/api/train/start", "", false).getValue().contains("Watching"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, null, null));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "Start run", start));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "5", distance));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "5 km", distance));
        JSONObject saved = new JSONObject(api.routeRequest("POST", "/api/train/stop", "{\"name\":\"morning run\"}", false).getValue());
        assertEquals(3, saved.getInt("steps"));
        assertEquals(3, new JSONObject(api.routeRequest("GET", "/api/train/list", "", false).getValue())
            .getJSONObject("recipes").getJSONObject("morning run").getInt("steps"));

        assertEquals("Done: morning run.", run(new ToolDispatchC(tools, 15), "{\"name\":\"start my run\"}"));
        assertEquals("com.example.shop", shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(clicked(start));
        assertEquals("5 km", typed(distance));
        assertEquals("Forgot 'morning run'.", new JSONObject(api.routeRequest("POST", "/api/train/forget", "{\"name\":\"Morning Run\"}", false).getValue()).getString("said"));
    }

    @Test
    public void screenRecordingAsksAndroidForTheScreen() throws Exception {
        assertEquals("Screen recording started (Android may ask you to confirm once).", run(new ToolDispatchC(tools, 17), "{\"action\":\"start\"}"));
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(CommandHandler.RECORD_CONSENT, ask.getAction());
        HudActivity hud = Robolectric.buildActivity(HudActivity.class, ask).setup().get();
        assertEquals(CommandHandler.CONSENT_REQUEST, shadowOf(hud).getNextStartedActivityForResult().requestCode);
        assertEquals("Recording failed: Not recording.", run(new ToolDispatchC(tools, 17), "{\"action\":\"stop\"}"));
    }
}
