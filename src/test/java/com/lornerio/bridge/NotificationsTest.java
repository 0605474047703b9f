/*
 * Follows one chat notification end to end. NotifListener collects it, the read_messages tool
 * reads it out, and reply_message answers it through the notification's RemoteInput action. A
 * registered broadcast receiver records each reply text in order. An ongoing media notification is
 * posted next to the chat, and the chat must still come first among recent notifications. The
 * HudActivity whose tools are used talks to GeminiStub, which writes the model's reply in the last
 * step.
 */
package com.lornerio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.lornerio.stubs.GeminiStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Finds the tool by name in the registered list and invokes its callback with the parsed
     * arguments; an unknown name fails with that name.
     */
    static Object call(AssistantTools tools, String name, String args) throws Exception {
        for (ToolEntry entry : tools.tools) if (entry.name.equals(name)) return entry.callback.invoke(new JSONObject(args));
        throw new AssertionError(name);
    }

    /** A posted chat notification is collected, read out by the tool, and answered through its reply action. */
    @Test
    public void collectsReadsOutAndRepliesThroughTheNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<CharSequence> replies = new ArrayList<>();
        // Reads the RemoteInput result under reply_text, the key the reply action was built with,
        // so each reply the tool sends lands in replies in order.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(RemoteInput.getResultsFromIntent(intent).getCharSequence("reply_text"));
            }
        }, new IntentFilter("test.REPLY"), Context.RECEIVER_EXPORTED);
        // FLAG_MUTABLE lets the sender fill in the RemoteInput results when the PendingIntent is
        // sent; an immutable one would not accept them.
        PendingIntent replyIntent = PendingIntent.getBroadcast(app, 1, new Intent("test.REPLY"), PendingIntent.FLAG_MUTABLE);
        Notification chat = new Notification.Builder(app, "chats").setContentTitle("Asha").setContentText("Are you coming tonight?")
                .addAction(new Notification.Action.Builder(null, "Reply", replyIntent)
                        .addRemoteInput(new RemoteInput.Builder("reply_text").build()).build()).build();
        Notification music = new Notification.Builder(app, "media").setContentTitle("Song").setContentText("Playing").setOngoing(true).build();

        NotifListener listener = Robolectric.setupService(NotifListener.class);
        listener.onListenerConnected();
        for (Notification n : new Notification[] {chat, music}) {
            // Both use the messaging package, with the notification's hash code as the id.
            StatusBarNotification sbn = new StatusBarNotification("com.google.android.apps.messaging", "", n.hashCode(), null, 0, 0, n,
                    Process.myUserHandle(), null, System.currentTimeMillis());
            // Each one is added to the active list as well as passed to onNotificationPosted.
            shadowOf(listener).addActiveNotification(sbn);
            listener.onNotificationPosted(sbn);
        }
        // recentNotifications(5) puts the chat first even though the ongoing media item was posted
        // after it.
        assertEquals("Asha", NotifListener.recentNotifications(5).get(0).who);

        GeminiStub gemini = new GeminiStub().start();
        Intent launch = new Intent(app, HudActivity.class).putExtra("gemini_key", "k1").putExtra("gemini_url", gemini.url());
        AssistantTools tools = Robolectric.buildActivity(HudActivity.class, launch).setup().get().tools;
        // The app filter messaging matches part of the package name, and the header repeats the
        // filter as given.
        assertEquals("Messages on messaging:\nAsha: Are you coming tonight?", call(tools, "read_messages", "{\"app\":\"messaging\"}"));
        assertTrue(((String) call(tools, "read_messages", "{}")).contains("Asha on com.google.android.apps.messaging: Are you coming tonight?"));

        // Nothing is sent yet: the tool returns a confirmation prompt and parks the action in
        // pendingAction, and the lower-case asha still matches Asha.
        assertEquals("NOT DONE YET -- waiting for his yes or no: Reply to Asha on com.google.android.apps.messaging: \"Yes, at eight\"",
                call(tools, "reply_message", "{\"who\":\"asha\",\"text\":\"Yes, at eight\"}"));
        // Invoking the second part of the parked pair sends the reply; the broadcast arrives once
        // the main looper idles.
        assertEquals("Replied to Asha on com.google.android.apps.messaging.", tools.pendingAction.getSecond().invoke());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Yes, at eight", replies.get(0).toString());

        // The reply tool with no words: the newest notification gets a reply the model writes.
        String asked = (String) new ToolDispatchC(tools, 4).invoke(new JSONObject());
        // GeminiStub echoes its prompt after "You said: ", so the draft starts with the prompt the
        // tool sent, and the sent reply quotes the original message.
        assertTrue(asked, asked.startsWith("NOT DONE YET -- waiting for his yes or no: Reply to Asha on com.google.android.apps.messaging: \"You said: You are replying"));
        tools.pendingAction.getSecond().invoke();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(replies.get(1).toString().contains("Asha on com.google.android.apps.messaging wrote: \"Are you coming tonight?\""));
        gemini.close();
    }
}
