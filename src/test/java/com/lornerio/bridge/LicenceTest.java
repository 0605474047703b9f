/*
 * Points HudActivity at LicenceServerStub through the licence_url extra and follows each licence
 * path from the page or the PC API down to the requests the stub received. pageCalls waits for the
 * worker and then collects, in order, each script the main thread sends to the page. arg then
 * picks out one call and parses its JSON argument. server.takeRequest checks which endpoints were
 * hit and in what order. Setup drains the scripts from startup, so each test sees only its own
 * page calls.
 */
package com.lornerio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.lornerio.stubs.LicenceServerStub;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The licence state, activation, plan gate and tokens against the refusing licence-server stand-in, and with it stopped. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * Local licence server the activity talks to; tests read its request log, and one test closes
     * it early to reach the offline paths.
     */
    LicenceServerStub server;
    HudActivity activity;
    HudActivity.Api page;

    @Before
    public void launch() throws Exception {
        server = new LicenceServerStub();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HudActivity.class)
                .putExtra("licence_url", server.url()).putExtra("gemini_key", "k1");
        activity = Robolectric.buildActivity(HudActivity.class, intent).setup().get();
        page = (HudActivity.Api) shadowOf(activity.webView).getJavascriptInterface("Android");
        // Drains the scripts sent during startup so they do not mix into the first list a test
        // reads.
        pageCalls();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** Waits for the worker, then runs the main thread's posted work one task at a time: the scripts sent to the page. */
    List<String> pageCalls() throws Exception {
        // Waits for the worker first, so the scripts it posts are already queued on the main
        // looper.
        activity.getWorker().submit(() -> { }).get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView web = shadowOf(activity.webView);
        List<String> out = new ArrayList<>();
        // != compares references: a task that evaluates nothing leaves the same String and adds
        // nothing, while a new evaluation with repeated text still counts if it is a different
        // object.
        String last = web.getLastEvaluatedJavascript();
        // runOneTask instead of idle catches each task's script before the next task replaces the
        // last evaluated value.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = web.getLastEvaluatedJavascript();
            if (js != last) out.add(js);
            last = js;
        }
        return out;
    }

    /**
     * Parses the text between the brackets of the first script shaped fn(...) as JSON. For
     * hud.onActivate({...}) it skips the 15 characters of "hud.onActivate(" and drops the final
     * bracket. A missing call fails and prints the whole list.
     */
    static JSONObject arg(List<String> calls, String fn) throws Exception {
        for (String js : calls) {
            if (js.startsWith(fn + "(")) return new JSONObject(js.substring(fn.length() + 1, js.length() - 1));
        }
        throw new AssertionError(fn + " not sent: " + calls);
    }

    /**
     * Runs the brain's plan gate for the torch tool on the worker thread and returns its verdict
     * string.
     */
    String gate() throws Exception {
        return activity.getWorker().submit(() -> activity.brain.planGate.invoke("torch")).get();
    }

    /**
     * Sends a POST straight to the PC API router without HTTP and parses the JSON body.
     */
    JSONObject api(String path, String body) throws Exception {
        return new JSONObject(activity.pcApi.routeRequest("POST", path, body, false).getBody());
    }

    @Test
    public void pageActivateRefreshAndBuy() throws Exception {
        page.activate("ABCD-EFGH-7Q2Z");
        List<String> calls = pageCalls();
        JSONObject refused = arg(calls, "hud.onActivate");
        assertEquals("invalid_key", refused.getString("code"));
        // Both the refusal and the licence state sent with it mention the key's last group, 7Q2Z.
        assertTrue(refused.getString("msg").contains("7Q2Z"));
        assertTrue(arg(calls, "hud.onLicence").getString("msg").contains("7Q2Z"));
        // A refused key is not kept: the saved licence key stays empty.
        assertEquals("", activity.prefs.licenceKey());

        page.refreshLicence();
        JSONObject state = arg(pageCalls(), "hud.onLicence");
        assertTrue(state.getBoolean("online"));
        // The stub is reachable but holds no licence, so the state reads online and no_licence is
        // saved in prefs.
        assertTrue(state.getString("msg").startsWith("No licence is active for device"));
        assertEquals("no_licence", activity.prefs.getString("lic_status", ""));

        page.buy("monthly");
        pageCalls();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Buying opens a url built from the server url, the plan and this device's id.
        assertEquals(server.url() + "/buy?plan=monthly&device=" + LicenceConfig.deviceId(activity),
                opened.getDataString());
        // takeRequest returns requests in arrival order: the activation, then check and toolpack.
        assertEquals("/v1/activate", server.server.takeRequest().getPath());
        assertEquals("/v1/check", server.server.takeRequest().getPath());
        assertEquals("/v1/toolpack", server.server.takeRequest().getPath());
    }

    @Test
    public void typedPhoneCommandIsBlockedAndPlanScreenOpens() throws Exception {
        page.send("torch on");
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = pageCalls();
        // openPlan must come before the reply that mentions it; indexOf gives -1 when a call is
        // absent, so the >= 0 part catches a missing openPlan.
        assertTrue(calls.toString(), calls.indexOf("hud.openPlan()") >= 0
                && calls.indexOf("hud.openPlan()") < calls.indexOf("hud.onReply(\"This needs a plan. The plan screen is open.\")"));
        assertEquals("expired", arg(calls, "hud.onLicence").getString("state"));
        // After the blocked command the trial count reads 0 and the state reports expired.
        assertEquals(0, activity.prefs.trialLeft());
        assertEquals("/v1/check", server.server.takeRequest().getPath());
        assertEquals("/v1/trial/use", server.server.takeRequest().getPath());
    }

    @Test
    public void pcApiLicenceRoutes() throws Exception {
        JSONObject state = new JSONObject(activity.pcApi.routeRequest("GET", "/api/licence/state?fresh=1", "", false).getBody());
        assertTrue(state.getBoolean("online"));
        // An empty problem together with online true shows the stub answered;
        // serverStoppedIsReportedOffline gets problem offline instead.
        assertEquals("", state.getString("problem"));
        assertTrue(state.getString("msg").startsWith("No licence is active"));
        JSONObject act = api("/api/licence/activate", "{\"key\":\"K-1111-WXYZ\"}");
        assertEquals("invalid_key", act.getString("code"));
        assertTrue(act.getString("msg").contains("WXYZ"));
        JSONObject shift = api("/api/licence/shift", "{\"key\":\"K-2222-LMNO\"}");
        assertFalse(shift.getBoolean("ok"));
        assertTrue(shift.getString("msg").contains("LMNO"));
        assertEquals("key_format", api("/api/licence/shift", "{}").getString("code"));
        JSONObject buy = api("/api/licence/buy", "{\"plan\":\"yearly\"}");
        assertEquals(buy.getString("url"), shadowOf(activity).getNextStartedActivity().getDataString());
        // Two earlier requests are taken without being checked; the next two must be activate and
        // then shift.
        server.server.takeRequest();
        server.server.takeRequest();
        assertEquals("/v1/activate", server.server.takeRequest().getPath());
        assertEquals("/v1/shift", server.server.takeRequest().getPath());
        // Running a taught routine from the page stops at the plan gate, which gives its reason.
        JSONObject run = api("/api/train/run", "{\"name\":\"morning run\"}");
        assertFalse(run.getBoolean("ok"));
        assertEquals("Your free commands on this phone are used up. Chat stays free; commands that act on the phone need a plan.", run.getString("said"));
    }

    @Test
    public void serverStoppedIsReportedOffline() throws Exception {
        // Closing the stub first makes the licence calls fail, and every route checked below
        // reports offline.
        server.close();
        page.activate("ABCD-0000");
        assertEquals("offline", arg(pageCalls(), "hud.onActivate").getString("code"));
        // substring(0, 48) compares exactly the start of the verdict, so text may follow it; a
        // shorter verdict would make substring throw.
        assertEquals("BLOCKED: I need the internet to check your plan.", gate().substring(0, 48));
        JSONObject state = new JSONObject(activity.pcApi.routeRequest("GET", "/api/licence/state?fresh=1", "", false).getBody());
        assertEquals("offline", state.getString("problem"));
        assertEquals(LicenceConfig.OFFLINE_MSG, state.getString("msg"));
        assertEquals("offline", api("/api/licence/shift", "{\"key\":\"K-3\"}").getString("code"));
    }

    @Test
    public void sealedTokensAndForgedLicencesAreRefused() throws Exception {
        // seal and unseal round-trip, and an unknown sealed form such as v9:other unseals to an
        // empty string.
        assertEquals("lic-token", LicenceToken.unseal(LicenceToken.seal("lic-token")));
        assertEquals("", LicenceToken.unseal("v9:other"));
        String device = LicenceConfig.deviceId(activity);
        // The forged licence is a base64url JSON payload for this device, active and allowing all
        // tools, joined by a dot to 64 bytes that are not a signature of it.
        String payload = new JSONObject().put("d", device).put("st", "active").put("exp", 0)
                .put("pack", new JSONObject().put("all", true)).toString();
        // URL-safe, unpadded, single-line base64, the same form for both parts.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String forged = Base64.encodeToString(payload.getBytes("UTF-8"), flags) + "."
                + Base64.encodeToString(new byte[64], flags);
        assertNull(LicenceSignature.verify(forged, device, "{}"));
        // The forged token goes into prefs sealed the same way stored tokens are. This checks that
        // a stored token is verified again when read: licensed state, verify, cached pack, gate
        // and entitlements all refuse it.
        activity.prefs.putString("lic_token", LicenceToken.seal(forged));
        activity.prefs.putString("pack_token", LicenceToken.seal(forged));
        // pack_at is set to now, which rules out the pack's age as the reason it is refused.
        activity.prefs.putLong("pack_at", System.currentTimeMillis());
        assertFalse(LicenceConfig.isLicensed(activity, activity.prefs));
        assertFalse(LicenceConfig.verify(activity, activity.prefs, new JSONObject().put("ok", true).put("sig", forged), "{}"));
        assertNull(LicenceManager.cachedPack(activity, activity.prefs));
        assertTrue(gate().startsWith("BLOCKED: "));
        // entitlements returns a pair whose first part is a tool predicate, and the forged pack
        // must not allow torch.
        Function1 tools = (Function1) LicenceManager.entitlements(activity, activity.prefs).getFirst();
        assertEquals(false, tools.invoke("torch"));
    }
}
