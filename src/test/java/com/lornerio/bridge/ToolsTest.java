/*
 * Robolectric tests that run HudActivity's registered tools by name and check their replies and
 * side effects on the shadowed Android services. Each test builds a fresh activity and prepares
 * what its tools need: installed packages, a contacts cursor, granted permissions, system-service
 * values or local stub servers for Gemini, YouTube, a WiZ bulb and relays. Some cases also drive
 * the plan gate, the confirmation flow through brain.reply or pendingAction, and the PcApi routes.
 * Static endpoint fields are pointed at the loopback address so that nothing leaves the machine.
 */
package com.lornerio.bridge;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.*;
import android.content.pm.*;
import android.hardware.camera2.*;
import android.location.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.KeyEvent;

import com.lornerio.stubs.*;

import java.io.ByteArrayOutputStream;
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
import org.robolectric.shadows.ShadowStatFs;

import app.assistant.ToolResultMapper;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    static {
        // Nothing here broadcasts or reaches the real licence server.
        DeviceControl.broadcastAddress = "127.0.0.1";
        // Port 1 on loopback gives a fast refused connection for any licence check.
        LicenceConfig.baseUrl = "http://127.0.0.1:1";
    }

    static HudActivity hud() {
        // Each call builds, creates, starts and resumes a new activity with its own tools.
        return Robolectric.buildActivity(HudActivity.class).setup().get();
    }

    static String run(HudActivity a, String tool, String args) throws Exception {
        // Calls the callback directly, with no plan gate in between; every tool used here returns
        // a String.
        for (ToolEntry t : a.tools.tools) if (t.name.equals(tool)) return (String) t.callback.invoke(new JSONObject(args));
        throw new AssertionError("no tool " + tool);
    }

    static Intent started(HudActivity a) {
        // Robolectric removes the intent it returns, so successive calls step through started
        // activities in order.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Installs the package with a label, so replies name the app ("Closed Chrome."), and adds a
     * launcher activity so it can be opened.
     */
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
            // A repeated tool name makes add return false and fails with that name.
            assertTrue(t.name, names.add(t.name));
            if (t.callback instanceof ToolDispatchB) b++;
            if (t.callback instanceof ToolDispatchC) c.add(((ToolDispatchC) t.callback).caseIndex);
            if (t.callback instanceof ToolResultMapper) mapped++;
        }
        // Registrations are counted by callback class: 30 ToolDispatchB entries, 29 distinct
        // ToolDispatchC case indices and 4 ToolResultMapper entries.
        assertEquals(30, b);
        assertEquals(29, c.size());
        assertEquals(4, mapped);
        assertTrue(names.containsAll(Arrays.asList("set_timer", "close_app", "web_answer", "open_website", "maps", "play_music")));
        JSONArray specs = a.tools.buildToolSpecs();
        List<String> declared = new ArrayList<>();
        for (int i = 0; i < specs.length(); i++) declared.add(specs.getJSONObject(i).getString("name"));
        // With no plan, the specs sent to the model list only these five tools, in this order.
        assertEquals(Arrays.asList("translate", "check_price", "set_language", "get_time", "web_answer"), declared);
    }

    @Test
    public void fastCommandsReachTheirToolBehindThePlanGate() throws Exception {
        HudActivity a = hud();
        List<String> asked = new ArrayList<>();
        // The third argument is the gate: it records each tool name asked about and refuses it.
        GeminiAssistant brain = new GeminiAssistant(a.prefs, a.tools, name -> { asked.add(name); return "BLOCKED: no plan."; });
        for (String said : new String[] {"home", "wapas jao", "torch on", "volume 50 percent", "5 minute ka timer", "chrome band karo", "open camera"}) {
            assertEquals("This needs a plan. The plan screen is open.", brain.tryLocalCommand(said).text);
        }
        // Both "home" and "wapas jao" map to press_key, and each phrase reaches the gate exactly
        // once.
        assertEquals(Arrays.asList("press_key", "press_key", "torch", "volume", "set_timer", "close_app", "open_app"), asked);
        // The reply gives 46, not the requested 50.
        assertEquals("Volume is at 46 percent.", run(a, "volume", "{level:'50'}"));
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = a.getSystemService(CameraManager.class);
        // The torch tool needs a camera whose characteristics report a flash.
        shadowOf(cameras).addCamera("0", flash);
        assertEquals("Flashlight is on.", run(a, "torch", "{on:'on'}"));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals("Timer set for 5 minutes.", run(a, "set_timer", "{minutes:'5'}"));
        // Minutes become seconds in the timer intent: 5 gives 300, and 1.5 gives 90 below.
        assertEquals(300, started(a).getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        assertEquals("Timer set for 1.5 minutes.", run(a, "set_timer", "{minutes:'1.5'}"));
        assertEquals(90, started(a).getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        install(a, "com.android.chrome", "Chrome");
        assertEquals("Closed Chrome.", run(a, "close_app", "{app:'chrome'}"));
        // Closing an app is checked only by the launch of the home screen.
        assertTrue(started(a).hasCategory(Intent.CATEGORY_HOME));
        install(a, "net.one97.paytm", "Paytm");
        assertEquals("Opened paytm. Go to Recharge and complete it.", run(a, "mobile_recharge", "{}"));
        assertEquals("net.one97.paytm", started(a).getComponent().getPackageName());
    }

    static void contacts(HudActivity a) {
        // Called again before each lookup, so every lookup reads a fresh cursor.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        // Asha Rao has two numbers and still matches as one contact, while the two different Ravis
        // make the call ask which one.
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
        // The reply turn below runs only once a Gemini key is stored.
        a.prefs.saveGeminiKey("key");
        // "haan bhejo" confirms the pending SMS, which goes to the first listed number.
        assertEquals("Sent the SMS to +91 98765 43210.", a.brain.reply("haan bhejo", false).text);
        assertEquals("on my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // A spoken number waits for his yes; a no drops it.
        assertTrue(run(a, "phone_call", "{who:'98765 43210'}").startsWith("NOT DONE YET"));
        // "nahi" drops the pending call without placing it.
        assertEquals("Cancelled, Sir.", a.brain.reply("nahi", false).text);
        contacts(a);
        assertEquals("Found: Ravi Kumar 11111 11111; Ravi Shah 22222 22222", run(a, "find_contact", "{name:'ravi'}"));
        install(a, "com.whatsapp", "WhatsApp");
        contacts(a);
        assertEquals("NOT DONE YET -- waiting for his yes or no: Send on WhatsApp to Asha Rao: \"see you\"",
            run(a, "send_whatsapp", "{to:'asha', message:'see you'}"));
    }

    @Test
    public void appAndSettingsToolsStartTheirScreen() throws Exception {
        HudActivity a = hud();
        install(a, "com.android.chrome", "Chrome");
        // The unreachable base URL makes youtube_search open YouTube's own results page instead.
        AssistantTools.youtubeBaseUrl = "http://127.0.0.1:1";
        // tool, arguments, reply, and how the started intent begins and what else it holds (Intent.toUri form, which leaves out a VIEW action)
        String[][] rows = {
            {"send_email", "{to:'asha@example.com', subject:'Rent'}", "Opened your email app to asha@example.com. Review and tap Send.",
                "mailto:asha@example.com#Intent;action=android.intent.action.SENDTO;", "S.android.intent.extra.SUBJECT=Rent;"},
            {"book_cab", "{destination:'MG Road'}", "Opened Uber with drop set to MG Road. Confirm and book.",
                "https://m.uber.com/ul/?action=setPickup&pickup=my_location&dropoff[formatted_address]=MG%20Road#Intent;", ""},
            {"google_search", "{query:'rain today'}", "Google results for 'rain today' are open.",
                "https://www.google.com/search?q=rain%20today#Intent;", ""},
            {"open_camera", "{camera:'selfie'}", "Camera is open on the front camera; tap the shutter when ready.",
                "#Intent;action=android.media.action.STILL_IMAGE_CAMERA;", "B.android.intent.extra.USE_FRONT_CAMERA=true;"},
            {"open_settings", "{section:'wifi'}", "Opened wifi settings.", "#Intent;action=android.settings.panel.action.WIFI;", ""},
            {"save_contact", "{name:'Asha', number:'98765 43210'}", "The contacts app is open with Asha filled in; tap Save.",
                "#Intent;action=android.intent.action.INSERT;type=vnd.android.cursor.dir/raw_contact;", "S.phone=98765%2043210;"},
            {"uninstall_app", "{app:'chrome'}", "Android is asking to confirm uninstalling Chrome.", "package:com.android.chrome#Intent;action=android.intent.action.DELETE;", ""},
            {"play_store_search", "{query:'zoom'}", "Play Store is open for 'zoom'.", "market://search?q=zoom#Intent;", ""},
            // With the search page out of reach, YouTube opens on its results.
            {"youtube_search", "{query:'kesariya'}", "YouTube results for 'kesariya' are open.",
                "https://www.youtube.com/results?search_query=kesariya#Intent;", "package=com.google.android.youtube;"},
        };
        for (String[] r : rows) {
            assertEquals(r[0], r[2], run(a, r[0], r[1]));
            // toUri(0) gives the data, then "#Intent;" with action, type, package and extras,
            // which is what the prefix and contains checks compare.
            String uri = started(a).toUri(0);
            assertTrue(uri, uri.startsWith(r[3]) && uri.contains(r[4]));
        }
        assertEquals("Opened https://news.example in Lornerio.", run(a, "open_website", "{url:'news.example'}"));
        // BrowserActivity loads the page only after queued main-thread work runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://news.example", shadowOf(BrowserActivity.webView).getLastLoadedUrl());
    }

    @Test
    public void deviceToolsActOnThePhone() throws Exception {
        HudActivity a = hud();
        AudioManager audio = a.getSystemService(AudioManager.class);
        assertEquals("Paused.", run(a, "media_control", "{action:'Pause'}"));
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        assertEquals("Phone silenced. Good night.", run(a, "phone_mode", "{name:'good night'}"));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        shadowOf(a.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 bytes is 4 GiB, reported as "RAM 4 GB".
        memory.totalMem = 4L << 30;
        shadowOf(a.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // The stats give block counts; at 4096-byte blocks, 16 << 20 blocks is 64 GiB total and 4
        // << 20 free blocks is 16 GiB, which matches the reply.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 << 20, 4 << 20, 4 << 20);
        assertEquals("Battery 76%. " + Build.BRAND + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
            + ". RAM 4 GB, storage 16 GB free of 64 GB.", run(a, "device_info", "{}"));
        shadowOf(a.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        Location fix = new Location("gps");
        fix.setLatitude(28.6139);
        fix.setLongitude(77.209);
        shadowOf(a.getSystemService(LocationManager.class)).setLastKnownLocation("gps", fix);
        // Coordinates are printed to four decimals, so 77.209 reads 77.2090.
        assertEquals("Your location is 28.6139, 77.2090.", run(a, "my_location", "{}"));
        assertEquals("Theek hai, ab main Hinglish mein hi baat karungi.", run(a, "set_language", "{language:'Hinglish'}"));
        assertEquals("hinglish", a.prefs.replyLang());
    }

    @Test
    public void expensesNotesAndModelAnswersAreKept() throws Exception {
        // The stub's replies start with "You said: " followed by the prompt, so the assertions
        // read each prompt back.
        GeminiStub gemini = new GeminiStub().start();
        try {
            // The extras point the activity's Gemini client at the stub, with a test key.
            HudActivity a = Robolectric.buildActivity(HudActivity.class, new Intent(RuntimeEnvironment.getApplication(), HudActivity.class)
                .putExtra("gemini_url", gemini.url()).putExtra("gemini_key", "test-key")).setup().get();
            assertEquals("Logged Rs 250 for lunch.", run(a, "log_expense", "{amount:'Rs 250', note:'lunch'}"));
            // "aaj" selects the period that includes the lunch just logged.
            assertEquals("Total spent: Rs 250. Recent: Rs 250 lunch.", run(a, "expense_summary", "{period:'aaj'}"));
            assertEquals("You said: Translate the following into Hindi. Reply with ONLY the translation, no quotes, no extra words:\ngood morning",
                run(a, "translate", "{text:'good morning', language:'Hindi'}"));
            assertTrue(run(a, "check_price", "{product:'iPhone 15'}").startsWith("You said: Current price of \"iPhone 15\" in India"));
            ByteArrayOutputStream note = new ByteArrayOutputStream(), essay = new ByteArrayOutputStream();
            // The first saved file goes to file/1 and the second to file/2, so note and essay must
            // be written in this order.
            shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/file/1"), note);
            shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/file/2"), essay);
            // The "!" is dropped from the title, while the body is written as given.
            assertEquals("Saved the note 'Shopping list' in Documents/Lornerio.", run(a, "save_note", "{title:'Shopping list!', text:'milk, eggs'}"));
            assertEquals("milk, eggs", note.toString());
            assertEquals("Saved the note 'monsoon' in Documents/Lornerio. It is a essay about monsoon.", run(a, "write_document", "{topic:'monsoon', kind:'essay'}"));
            // The essay prompt includes facts from a web search, itself answered by the stub.
            assertTrue(essay.toString(), essay.toString().startsWith("You said: Write a well-structured essay about \"monsoon\"")
                && essay.toString().contains("Useful facts: You said: Search the web"));
        } finally {
            gemini.close();
        }
    }

    @Test
    public void youtubeListsTheSearchPageResultsAndPlaysThePickedOne() throws Exception {
        try (YoutubeStub youtube = new YoutubeStub()) {
            AssistantTools.youtubeBaseUrl = youtube.url();
            HudActivity a = hud();
            assertTrue(run(a, "youtube_options", "{query:'kesariya'}").startsWith("1) kesariya (Official Video)\n2) kesariya (Lyrics)\n"));
            // "teesra" picks the third listed result, index 2 of pendingChoice, whose id is in the
            // watch URL.
            assertEquals("Playing on YouTube: kesariya (Live).", run(a, "youtube_pick", "{choice:'teesra'}"));
            assertEquals("https://www.youtube.com/watch?v=" + a.tools.pendingChoice.get(2).getId(), started(a).getDataString());
            assertEquals("Playing on YouTube: kesariya (Lyrics).", run(a, "youtube_pick", "{choice:'the second one'}"));
            // youtube_play searches and plays a result without listing the options first.
            assertEquals("Playing on YouTube: kesariya lofi (Official Video).", run(a, "youtube_play", "{query:'kesariya lofi'}"));
        }
    }

    @Test
    public void remindersMapsAndMusicStartTheirApps() throws Exception {
        HudActivity a = hud();
        assertTrue(run(a, "set_reminder", "{text:'call mom', minutes:'30'}").startsWith("Reminder set: call mom at "));
        assertEquals("call mom", started(a).getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertTrue(run(a, "list_reminders", "{}").startsWith("Your reminders:\n\u2022 call mom \u2014 "));
        long now = System.currentTimeMillis();
        run(a, "set_reminder", "{text:'tea', minutes:'1.5'}");
        // Reminders are stored as a JSON array in shared preferences; index 1 is the "tea"
        // reminder just added.
        long at = new JSONArray(a.prefs.sharedPrefs.getString("reminders", "")).getJSONObject(1).getLong("at");
        // 1.5 minutes is 90 seconds, with one second allowed for time spent in the call.
        assertEquals(90, (at - now) / 1000, 1);
        assertEquals("Starting navigation to India Gate.", run(a, "maps", "{place:'India Gate', mode:'navigate'}"));
        assertEquals("google.navigation:q=India%20Gate&mode=d", started(a).getDataString());
        install(a, "com.spotify.music", "Spotify");
        assertEquals("Playing 'lofi' on Spotify.", run(a, "play_music", "{query:'lofi'}"));
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, started(a).getAction());
    }

    @Test
    public void smartHomeDrivesTheBulbAndRelaysAndAsksBeforeOpeningALock() throws Exception {
        // Both stubs are closed by try-with-resources, even on failure.
        try (WizBulbStub bulb = new WizBulbStub(); RelayStub relay = new RelayStub()) {
            HudActivity a = hud();
            PcApi api = a.pcApi;
            api.routeRequest("POST", "/api/home/add", "{name:'hall bulb', type:'wiz', addr:'127.0.0.1'}", false);
            api.routeRequest("POST", "/api/home/add", new JSONObject().put("name", "main door").put("type", "webhook")
                .put("addr", relay.url("door", "on")).put("addr2", relay.url("door", "off")).toString(), false);
            assertEquals("Turned on the hall bulb at 40 percent in colour, sir.", run(a, "smart_home", "{device:'hall bulb', action:'red at 40%'}"));
            // put with a null value removes "mac", leaving only state, dimming and colour: "red at
            // 40%" gives dimming 40 and RGB 255,0,0.
            assertEquals("{\"state\":true,\"dimming\":40,\"r\":255,\"g\":0,\"b\":0}", bulb.state().put("mac", null).toString());
            // Opening a lock only sets a pending action; the relay receives nothing until that
            // action is invoked.
            assertEquals("NOT DONE YET -- waiting for his yes or no: open the main door", run(a, "smart_home", "{device:'main door', action:'open'}"));
            assertTrue(relay.calls.isEmpty());
            assertEquals("Opened the main door, sir.", a.tools.pendingAction.getSecond().invoke());
            assertEquals("on", relay.states.get("door"));
            JSONObject off = new JSONObject(api.routeRequest("POST", "/api/home/do", "{name:'hall bulb', action:'off'}", false).getBody());
            assertEquals("Turned off the hall bulb, sir.", off.getString("said"));
            assertFalse(bulb.state().getBoolean("state"));
            // Discovery reports the stub bulb answering on loopback.
            JSONObject found = new JSONObject(api.routeRequest("POST", "/api/home/find", "", false).getBody());
            assertEquals("Found 1 WiZ bulb(s), sir.", found.getString("said"));
            api.routeRequest("POST", "/api/home/remove", "{name:'main door'}", false);
            assertEquals("[{\"name\":\"hall bulb\",\"type\":\"wiz\",\"kind\":\"light\",\"addr\":\"127.0.0.1\"}]",
                new JSONObject(api.routeRequest("GET", "/api/home", "", false).getBody()).getString("devices"));
            // A found bulb's count-based name skips a saved device's name instead of replacing it.
            api.routeRequest("POST", "/api/home/remove", "{name:'hall bulb'}", false);
            // bulb 2 is now saved at another address, so the bulb found on loopback must be named
            // bulb 3.
            api.routeRequest("POST", "/api/home/add", "{name:'bulb 2', type:'wiz', addr:'10.0.0.2'}", false);
            api.routeRequest("POST", "/api/home/find", "", false);
            assertEquals("[{\"name\":\"bulb 2\",\"type\":\"wiz\",\"kind\":\"light\",\"addr\":\"10.0.0.2\"},"
                + "{\"name\":\"bulb 3\",\"type\":\"wiz\",\"kind\":\"light\",\"addr\":\"127.0.0.1\"}]",
                new JSONObject(api.routeRequest("GET", "/api/home", "", false).getBody()).getString("devices"));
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
            // Results are posted to the main looper, then the worker runs the turn, and the main
            // looper is idled again before lastHeard is read.
            a.getWorker().submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
            // lastHeard holds the tool name, a colon and the stub's reply, which ends with the
            // question.
            assertTrue(a.tools.lastHeard, a.tools.lastHeard.startsWith("web_answer: You said: Search the web and answer"));
            assertTrue(a.tools.lastHeard.endsWith(": gold rate"));
            // Chat mode declares no tools, so the model only talks.
            assertEquals("You said: web_answer {}", a.brain.reply("web_answer {}", true).text);
            a.prefs.putString("gemini_model", "old-model");
            // The stub does not know the model name, and the reply turns that error into a line
            // about choosing another model.
            assertEquals("The Gemini model 'old-model' was not found. Open settings and choose another model.", a.brain.reply("hello", false).text);
        } finally {
            gemini.close();
        }
    }
}
