package com.lornerio.bridge;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.hardware.camera2.*;
import android.os.Looper;
import android.provider.*;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;

import com.lornerio.stubs.*;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import app.assistant.ToolResultMapper;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    static {
        // Nothing here broadcasts or reaches the real licence server.
        DeviceControl.broadcastAddress = "127.0.0.1";
        LicenceConfig.baseUrl = "http://127.0.0.1:1";
    }

    static HudActivity hud() {
        return Robolectric.buildActivity(HudActivity.class).setup().get();
    }

    static String run(HudActivity a, String tool, String args) throws Exception {
        for (ToolEntry t : a.tools.tools) if (t.name.equals(tool)) return (String) t.callback.invoke(new JSONObject(args));
        throw new AssertionError("no tool " + tool);
    }

    static Intent started(HudActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static void install(HudActivity a, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(a.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void everyToolIsRegisteredOnceAndWithoutAPlanOnlyTheFreeOnesAreDeclared() throws Exception {
        HudActivity a = hud();
        Set<String> names = new HashSet<>();
        Set<Integer> c = new HashSet<>();
        int b = 0, mapped = 0;
        for (ToolEntry t : a.tools.tools) {
            assertTrue(t.name, names.add(t.name));
            if (t.callback instanceof ToolDispatchB) b++;
            if (t.callback instanceof ToolDispatchC) c.add(((ToolDispatchC) t.callback).caseIndex);
            if (t.callback instanceof ToolResultMapper) mapped++;
        }
        assertEquals(30, b);
        assertEquals(29, c.size());
        assertEquals(4, mapped);
        assertTrue(names.containsAll(Arrays.asList("set_timer", "close_app", "web_answer", "open_website", "maps", "play_music")));
        JSONArray specs = a.tools.buildToolSpecs();
        List<String> declared = new ArrayList<>();
        for (int i = 0; i < specs.length(); i++) declared.add(specs.getJSONObject(i).getString("name"));
        assertEquals(Arrays.asList("translate", "check_price", "set_language", "get_time", "web_answer"), declared);
    }

    @Test
    public void fastCommandsReachTheirToolBehindThePlanGate() throws Exception {
        HudActivity a = hud();
        List<String> asked = new ArrayList<>();
        GeminiAssistant brain = new GeminiAssistant(a.prefs, a.tools, name -> { asked.add(name); return "BLOCKED: no plan."; });
        for (String said : new String[] {"home", "wapas jao", "torch on", "volume 50 percent", "5 minute ka timer", "chrome band karo", "open camera"}) {
            assertEquals("This needs a plan. The plan screen is open.", brain.tryLocalCommand(said).text);
        }
        assertEquals(Arrays.asList("press_key", "press_key", "torch", "volume", "set_timer", "close_app", "open_app"), asked);
        assertEquals("Volume is at 46 percent.", run(a, "volume", "{level:'50'}"));
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = a.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", flash);
        assertEquals("Flashlight is on.", run(a, "torch", "{on:'on'}"));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals("Timer set for 5 minutes.", run(a, "set_timer", "{minutes:'5'}"));
        assertEquals(300, started(a).getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        install(a, "com.android.chrome", "Chrome");
        assertEquals("Closed Chrome.", run(a, "close_app", "{app:'chrome'}"));
        assertTrue(started(a).hasCategory(Intent.CATEGORY_HOME));
        install(a, "net.one97.paytm", "Paytm");
        assertEquals("Opened paytm. Go to Recharge and complete it.", run(a, "mobile_recharge", "{}"));
        assertEquals("net.one97.paytm", started(a).getComponent().getPackageName());
    }

    static void contacts(HudActivity a) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        cursor.setResults(new Object[][] {{"Asha Rao", "+91 98765 43210"}, {"Asha Rao", "098765 43210"},
            {"Ravi Kumar", "11111 11111"}, {"Ravi Shah", "22222 22222"}});
        shadowOf(a.getContentResolver()).setCursor(Phone.CONTENT_URI, cursor);
    }

    @Test
    public void callsAndTextsFindTheContactAndAskBeforeActing() throws Exception {
        HudActivity a = hud();
        shadowOf(a.getApplication()).grantPermissions(READ_CONTACTS, CALL_PHONE, SEND_SMS);
        contacts(a);
        assertEquals("Calling Asha Rao.", run(a, "phone_call", "{who:'asha'}"));
        assertEquals(Intent.ACTION_CALL, started(a).getAction());
        contacts(a);
        assertEquals("Several contacts match 'ravi': Ravi Kumar (11111 11111); Ravi Shah (22222 22222). Which one?",
            run(a, "phone_call", "{who:'ravi'}"));
        contacts(a);
        assertEquals("NOT DONE YET -- waiting for his yes or no: Send SMS to Asha Rao: \"on my way\"",
            run(a, "send_sms", "{to:'Asha Rao', message:'on my way'}"));
        a.prefs.saveGeminiKey("key");
        assertEquals("Sent the SMS to +91 98765 43210.", a.brain.reply("haan bhejo", false).text);
        assertEquals("on my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // A spoken number waits for his yes; a no drops it.
        assertTrue(run(a, "phone_call", "{who:'98765 43210'}").startsWith("NOT DONE YET"));
        assertEquals("Cancelled, Sir.", a.brain.reply("nahi", false).text);
    }

    @Test
    public void youtubeListsTheSearchPageResultsAndPlaysThePickedOne() throws Exception {
        try (YoutubeStub youtube = new YoutubeStub()) {
            AssistantTools.youtubeBaseUrl = youtube.url();
            HudActivity a = hud();
            assertTrue(run(a, "youtube_options", "{query:'kesariya'}").startsWith("1) kesariya (Official Video)\n2) kesariya (Lyrics)\n"));
            assertEquals("Playing on YouTube: kesariya (Live).", run(a, "youtube_pick", "{choice:'teesra'}"));
            assertEquals("https://www.youtube.com/watch?v=" + a.tools.pendingChoice.get(2).getId(), started(a).getDataString());
            assertEquals("Playing on YouTube: kesariya lofi (Official Video).", run(a, "youtube_play", "{query:'kesariya lofi'}"));
        }
    }

    @Test
    public void remindersMapsAndMusicStartTheirApps() throws Exception {
        HudActivity a = hud();
        assertTrue(run(a, "set_reminder", "{text:'call mom', minutes:'30'}").startsWith("Reminder set: call mom at "));
        assertEquals("call mom", started(a).getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertTrue(run(a, "list_reminders", "{}").startsWith("Your reminders:\n\u2022 call mom \u2014 "));
        assertEquals("Starting navigation to India Gate.", run(a, "maps", "{place:'India Gate', mode:'navigate'}"));
        assertEquals("google.navigation:q=India%20Gate&mode=d", started(a).getDataString());
        install(a, "com.spotify.music", "Spotify");
        assertEquals("Playing 'lofi' on Spotify.", run(a, "play_music", "{query:'lofi'}"));
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, started(a).getAction());
    }

    @Test
    public void smartHomeDrivesTheBulbAndRelaysAndAsksBeforeOpeningALock() throws Exception {
        try (WizBulbStub bulb = new WizBulbStub(); RelayStub relay = new RelayStub()) {
            HudActivity a = hud();
            PcApi api = a.pcApi;
            api.routeRequest("POST", "/api/home/add", "{name:'hall bulb', type:'wiz', addr:'127.0.0.1'}", false);
            api.routeRequest("POST", "/api/home/add", new JSONObject().put("name", "main door").put("type", "webhook")
                .put("addr", relay.url("door", "on")).put("addr2", relay.url("door", "off")).toString(), false);
            assertEquals("Turned on the hall bulb at 40 percent in colour, sir.", run(a, "smart_home", "{device:'hall bulb', action:'red at 40%'}"));
            assertEquals("{\"state\":true,\"dimming\":40,\"r\":255,\"g\":0,\"b\":0}", bulb.state().put("mac", null).toString());
            assertEquals("NOT DONE YET -- waiting for his yes or no: open the main door", run(a, "smart_home", "{device:'main door', action:'open'}"));
            assertTrue(relay.calls.isEmpty());
            assertEquals("Opened the main door, sir.", a.tools.pendingAction.getSecond().invoke());
            assertEquals("on", relay.states.get("door"));
            JSONObject off = new JSONObject(api.routeRequest("POST", "/api/home/do", "{name:'hall bulb', action:'off'}", false).getValue());
            assertEquals("Turned off the hall bulb, sir.", off.getString("said"));
            assertFalse(bulb.state().getBoolean("state"));
            JSONObject found = new JSONObject(api.routeRequest("POST", "/api/home/find", "", false).getValue());
            assertEquals("Found 1 WiZ bulb(s), sir.", found.getString("said"));
            api.routeRequest("POST", "/api/home/remove", "{name:'main door'}", false);
            assertEquals("[{\"name\":\"hall bulb\",\"type\":\"wiz\",\"kind\":\"light\",\"addr\":\"127.0.0.1\"}]",
                new JSONObject(api.routeRequest("GET", "/api/home", "", false).getValue()).getString("devices"));
        }
    }

    @Test
    public void aTypedTurnRunsTheToolTheModelCallsAndHttpErrorsGiveTheirLines() throws Exception {
        GeminiStub gemini = new GeminiStub().start();
        try {
            HudActivity a = Robolectric.buildActivity(HudActivity.class, new Intent(RuntimeEnvironment.getApplication(), HudActivity.class)
                .putExtra("gemini_url", gemini.url()).putExtra("gemini_key", "test-key")).setup().get();
            ((HudActivity.Api) shadowOf(a.webView).getJavascriptInterface("Android")).send("web_answer {\"question\":\"gold rate\"}");
            shadowOf(Looper.getMainLooper()).idle();
            a.getWorker().submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.tools.lastHeard, a.tools.lastHeard.startsWith("web_answer: You said: Search the web and answer"));
            assertTrue(a.tools.lastHeard.endsWith(": gold rate"));
            // Chat mode declares no tools, so the model only talks.
            assertEquals("You said: web_answer {}", a.brain.reply("web_answer {}", true).text);
            a.prefs.saveGeminiKey("bad-key");
            assertEquals("The Gemini key is not valid. Open settings and check the key.", a.brain.reply("hello", false).text);
            a.prefs.saveGeminiKey("test-key");
            a.prefs.putString("gemini_model", "old-model");
            assertEquals("The Gemini model 'old-model' was not found. Open settings and choose another model.", a.brain.reply("hello", false).text);
        } finally {
            gemini.close();
        }
    }
}
