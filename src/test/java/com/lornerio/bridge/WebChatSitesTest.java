/*
 * Tests the WhatsApp tools of AssistantTools, which work through a hidden WebView. onThePage runs
 * a tool call on its own thread while the test thread pumps the main looper and acts as the page:
 * it finishes the load and answers each new script. The chat list script gets a one-row list, and
 * every other script gets "1". The test reads the chats, then confirms a stored reply and checks
 * the scripts that sent it.
 */
package com.lornerio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class WebChatSitesTest {
    final List<String> scripts = new ArrayList<>();
    /**
     * The last callback answered, so each script is answered only once.
     */
    ValueCallback<String> answered;

    /**
     * Robolectric's WebView runs no JavaScript: the page of the hidden WhatsApp view is played here.
     * Its load finishes when asked for, and each script gets what it computes on a signed-in page
     * whose chat list holds one row, Ravi: "Call me when free".
     */
    Object onThePage(Callable<Object> call) throws Exception {
        FutureTask<Object> task = new FutureTask<>(call);
        // The call blocks until the page answers, so it runs on its own thread while this one
        // pumps the looper.
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            WebView view = (WebView) WebSiteBridge.webViews.get(Site.WHATSAPP);
            if (view != null) {
                ShadowWebView page = shadowOf(view);
                assertEquals("https://web.whatsapp.com/", page.getLastLoadedUrl());
                // The load is finished only while the site's load state is FALSE.
                if (WebSiteBridge.loadStates.get(Site.WHATSAPP) == Boolean.FALSE) page.getWebViewClient().onPageFinished(view, Site.WHATSAPP.url);
                ValueCallback<String> callback = page.getLastEvaluatedJavascriptCallback();
                if (callback != null && callback != answered) {
                    answered = callback;
                    String js = page.getLastEvaluatedJavascript();
                    scripts.add(js);
                    String rows = "[{\"who\":\"Ravi\",\"text\":\"Call me when free\",\"unread\":0,\"via\":\"[role=\\\"listitem\\\"]\"}]";
                    // evaluateJavascript hands back a JSON-encoded value, so the rows are quoted
                    // as one JSON string.
                    callback.onReceiveValue(js.equals(WebSiteBridge.chatListScript(Site.WHATSAPP)) ? JSONObject.quote(rows) : "\"1\"");
                }
            }
            Thread.sleep(20);
        }
        // get returns the tool's text or rethrows what it threw.
        return task.get();
    }

    /** Reading WhatsApp checks the site is signed in, pulls its chats into the store, and a reply goes out through the site. */
    @Test
    public void readsASignedInSitesChatsAndSendsAWhatsAppMessageThroughIt() throws Exception {
        HudActivity activity = Robolectric.buildActivity(HudActivity.class).setup().get();
        AssistantTools tools = activity.tools;
        ToolEntry read = null, reply = null;
        for (ToolEntry entry : tools.tools) {
            if (entry.name.equals("read_messages")) read = entry;
            if (entry.name.equals("reply_message")) reply = entry;
        }
        // Final copies, so the lambdas below can use them.
        ToolEntry readTool = read, replyTool = reply;

        assertEquals("Messages on whatsapp:\nRavi: Call me when free", onThePage(() -> readTool.callback.invoke(new JSONObject().put("app", "whatsapp"))));
        assertEquals(WebSiteBridge.signedInScript(Site.WHATSAPP), scripts.get(0));
        assertEquals(Boolean.TRUE, NotificationHub.signedIn.get(Site.WHATSAPP));

        // The reply is not sent here; it is stored as the pending action and runs when its second
        // part is invoked.
        replyTool.callback.invoke(new JSONObject().put("who", "ravi").put("text", "On my way"));
        assertEquals("Replied to Ravi on WhatsApp.", onThePage(() -> tools.pendingAction.getSecond().invoke()));
        // Scripts 0 and 1 were the sign-in check and the chat list read, so 2 finds the chat by
        // its lowercased name and 3 types the message.
        assertTrue(scripts.get(2).startsWith("(function(){try{var who=\"Ravi\".toLowerCase()"));
        assertTrue(scripts.get(3).contains("var msg=\"On my way\";"));
    }
}
