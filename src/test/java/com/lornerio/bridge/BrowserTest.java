/*
 * Robolectric tests of the in-app browser and of the page tools the model calls: opening a site,
 * reading its text, pressing something and typing into a box. Each tool runs on a background
 * thread, the way the model calls it. Meanwhile the test acts as the page: it waits for a new
 * script on the WebView and returns a JSON-encoded value through that script's callback. It then
 * checks the tool's spoken reply.
 */
package com.lornerio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.assistant.ToolResultMapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * With one thread, a tool call can block while it waits for the page without blocking the main
     * looper, which the test drives itself.
     */
    private final ExecutorService tools = Executors.newSingleThreadExecutor();
    private HudActivity hud;

    @Before
    public void noSiteOpen() {
        // These statics persist between tests, so they are reset to mean that no site is open.
        BrowserActivity.webView = null;
        BrowserActivity.instance = null;
        BrowserActivity.currentUrl = "";
        hud = Robolectric.buildActivity(HudActivity.class).setup().get();
    }

    @After
    public void stopTools() {
        tools.shutdownNow();
    }

    /** open_website's path: HudTextTask kind 0 on the main thread. */
    private WebView open(String url) {
        // This runs synchronously on the test thread, which Robolectric treats as the main thread.
        new HudTextTask(hud, url, 0).run();
        return BrowserActivity.webView;
    }

    /** Runs a site tool as the model calls it, off the main thread. */
    private Future<Object> call(int kind, String args) throws Exception {
        JSONObject json = new JSONObject(args);
        // kind selects the tool (20 reads, 21 presses, 22 types); the future finishes only after
        // answer supplies the page's value.
        return tools.submit(() -> new ToolResultMapper(kind).invoke(json));
    }

    /** Waits for the next script the tool sends to the page, answers it as the page would, and returns the script. */
    private String answer(ValueCallback<String> before, String value) throws Exception {
        ShadowWebView page = shadowOf(BrowserActivity.webView);
        long end = System.currentTimeMillis() + 5000;
        // A new script shows up as a change in the last callback object; idling the main looper
        // lets the tool's posted evaluateJavascript run. before is null for the first script of a
        // test.
        while (page.getLastEvaluatedJavascriptCallback() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The value is JSON text, just as evaluateJavascript returns it, so strings arrive quoted,
        // e.g. "\"1\"".
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        return page.getLastEvaluatedJavascript();
    }

    private String reply(Future<Object> result) throws Exception {
        // The 5-second limit stops a tool that never gets its answer from hanging the test.
        return (String) result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void opensTheSiteInTheBrowserWhoseBarFollowsThePage() throws Exception {
        WebView web = open("https://shop.example/");
        assertEquals("https://shop.example/", shadowOf(web).getLastLoadedUrl());
        // Opening a site also starts BrowserActivity from the HUD.
        Intent shown = shadowOf(hud).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), shown.getComponent().getClassName());

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shown).setup().get();
        // The same WebView is moved into the browser's page container, not recreated.
        assertSame(browser.findViewById(R.id.page), web.getParent());
        assertEquals("https://shop.example/", browser.bar.getText().toString());

        // Simulates a finished load at a new address; the bar should then show /cart.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://shop.example/cart");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BrowserActivity.pageLoaded);
        assertEquals("https://shop.example/cart", browser.bar.getText().toString());
    }

    @Test
    public void readsTheOpenPage() throws Exception {
        // With no site open, the tool answers at once and sends no script.
        assertEquals("No site is open in Lornerio. Say which site to open.", reply(call(20, "{}")));
        open("https://news.example/");
        Future<Object> read = call(20, "{}");
        // The page's JSON string is decoded back into two lines.
        assertTrue(answer(null, "\"Top story\\nRain today\"").contains("document.body.innerText"));
        assertEquals("Top story\nRain today", reply(read));
    }

    @Test
    public void pressesWhatItFindsOnThePage() throws Exception {
        assertEquals("No site is open in Lornerio. Open the site first.", reply(call(21, "{\"what\":\"Buy\"}")));
        open("https://shop.example/");
        assertEquals("What should I press?", reply(call(21, "{\"what\":\" \"}")));
        Future<Object> press = call(21, "{\"what\":\"Add to Cart\"}");
        // The search text appears lowercased in the script; "1" from the page means something was
        // pressed and "0" means nothing matched.
        assertTrue(answer(null, "\"1\"").contains("var q=\"add to cart\""));
        assertEquals("Pressed 'Add to Cart'.", reply(press));
        // The current callback is kept so that answer waits for the next script instead of
        // answering this one again.
        ValueCallback<String> last = shadowOf(BrowserActivity.webView).getLastEvaluatedJavascriptCallback();
        Future<Object> missing = call(21, "{\"what\":\"Checkout\"}");
        answer(last, "\"0\"");
        assertEquals("I could not find 'Checkout' on the page.", reply(missing));
    }

    @Test
    public void typesIntoTheNamedBoxOrSaysWhichBoxesThereAre() throws Exception {
        open("https://shop.example/");
        // A request with no text is refused before any script is sent.
        assertEquals("What should I type?", reply(call(22, "{\"field\":\"search\"}")));
        Future<Object> typed = call(22, "{\"field\":\"search\",\"text\":\"red shoes\"}");
        assertEquals(AssistantTools.typeIntoFieldJs("search", "red shoes"), answer(null, "\"1\""));
        assertEquals("Typed it in.", reply(typed));

        ValueCallback<String> last = shadowOf(BrowserActivity.webView).getLastEvaluatedJavascriptCallback();
        Future<Object> none = call(22, "{\"field\":\"city\",\"text\":\"Pune\"}");
        // "NONE:" followed by labels means no box matched; those labels are repeated in the final
        // reply.
        answer(last, "\"NONE:Email, Name\"");
        last = shadowOf(BrowserActivity.webView).getLastEvaluatedJavascriptCallback();
        // No city box: it tries to reveal one, the page has nothing to press.
        assertTrue(answer(last, "\"0\"").contains("var q=\"city\""));
        assertEquals("I could not find a 'city' box. The page has: Email, Name.", reply(none));
    }
}
