/*
 * Tests the PC link that BridgeService runs against PcHostStub, a local host that sends a ping
 * command and records the answers it gets and the links it sees. Before each test the lornerio
 * prefs are set to enabled, with the stub's host:port. An activity then asks for the service to
 * start, and runStartedService plays that start through a ServiceController. The link runs off the
 * test thread, so waitFor polls the static BridgeService.linkState before the test checks the page
 * state and log and the MainActivity screen.
 */
package com.lornerio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.lornerio.stubs.PcHostStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PcHostStub pc = new PcHostStub("ping", new JSONObject());
    private ServiceController<BridgeService> service;
    private String host;

    @Before
    public void setUp() throws Exception {
        // The stub's server port gives the host:port the link dials.
        host = "127.0.0.1:" + pc.start().server.getPort();
        // commit writes synchronously, so the settings are in place before any activity or service
        // reads them.
        app.getSharedPreferences("lornerio", 0).edit().putBoolean("enabled", true).putString("host", host).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        pc.close();
    }

    /** Runs the start the app asked for, as Android would. */
    private void runStartedService() {
        Intent started;
        // Pops started services until it reaches one for BridgeService, skipping any others; if
        // none is queued, getNextStartedService returns null and this throws.
        do started = shadowOf(app).getNextStartedService(); while (!started.getComponent().getClassName().endsWith("BridgeService"));
        // The controller is built once and reused, so a later start reaches the same service the
        // way a repeated startService would.
        if (service == null) service = Robolectric.buildService(BridgeService.class, started).create();
        service.withIntent(started).startCommand(0, 1);
    }

    private static void waitFor(LinkState state) throws InterruptedException {
        // Polls up to 100 times with 100 ms sleeps, about ten seconds, then asserts, so a state
        // that is never reached fails and shows the last value seen.
        for (int i = 0; i < 100 && BridgeService.linkState != state; i++) Thread.sleep(100);
        assertEquals(state, BridgeService.linkState);
    }

    @Test
    public void theLinkComesUpFromTheAppsStartAndItsStateAndLogReachThePageAndTheScreen() throws Exception {
        HudActivity hud = Robolectric.buildActivity(HudActivity.class).setup().get();
        runStartedService();
        // The stub's first command has id 1; it is refused with error plan and a message naming
        // ping, and the screen's log later shows that answer.
        JSONObject answer = pc.answers.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, answer.getInt("id"));
        assertEquals("plan", answer.getString("error"));
        assertTrue(answer.getString("message").contains("ping"));
        waitFor(LinkState.CONNECTED);

        HudActivity.Api page = (HudActivity.Api) shadowOf(hud.webView).getJavascriptInterface("Android");
        JSONObject state = new JSONObject(page.state()).getJSONObject("pc");
        assertTrue(state.getBoolean("enabled") && state.getBoolean("connected"));
        assertEquals(host, state.getString("host"));
        assertTrue(page.log().contains("pc: connected to " + host));

        // openPcLink starts MainActivity, and building that activity from the started intent shows
        // the link's state and log.
        page.openPcLink();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(hud).getNextStartedActivity();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PC link: CONNECTED", ((TextView) screen.findViewById(R.id.state)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.log)).getText().toString().contains("pc: answered {\"error\":\"plan\""));
    }

    @Test
    public void theOpenPcLinkToolOpensTheScreen() {
        HudActivity hud = Robolectric.buildActivity(HudActivity.class).setup().get();
        // Invoked with no arguments, it answers with a sentence and starts MainActivity.
        assertEquals("The PC link screen is open.", new ToolDispatchC(hud.tools, 26).invoke(new JSONObject()));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theScreenSwitchesTheLinkOffAndOnAndItComesBackWhenThePcDropsIt() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch on = screen.findViewById(R.id.link_on);
        // Switching off makes the app start the service, which settles in OFF without linking to
        // the stub even once.
        on.setChecked(false);
        runStartedService();
        assertEquals(LinkState.OFF, BridgeService.linkState);
        assertEquals(0, pc.links.get());

        on.setChecked(true);
        runStartedService();
        waitFor(LinkState.CONNECTED);
        // The PC's side of the link is open once the phone has answered its command.
        pc.answers.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        // After dropLink the service passes through CONNECTING back to CONNECTED, for two links in
        // all.
        pc.dropLink();
        waitFor(LinkState.CONNECTING);
        waitFor(LinkState.CONNECTED);
        assertEquals(2, pc.links.get());
    }
}
