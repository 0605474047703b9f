/*
 * Links the Live session's OkHttp websocket to GeminiLiveSession. Once the socket opens, it sends
 * the session's setup message. Text and binary frames are parsed as JSON and passed to
 * handleMessage, and closes and failures become a message string for onSocketFailure. Before
 * either step, events are dropped when they come from a socket other than session.socket.
 */
package com.lornerio.bridge;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONObject;

/** The Live websocket's listener (kind 1): sends the setup, passes messages and failures on. */
public final class SocketListener extends WebSocketListener {
    public final GeminiLiveSession session;

    public SocketListener(int kind, GeminiLiveSession session) {
        this.session = session;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        webSocket.send(session.setupMessage().toString());
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        handle(webSocket, text);
    }

    // The Live server sends its JSON in binary frames.
    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        handle(webSocket, bytes.utf8());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Replying with 1000 (normal closure) completes the close handshake, after which OkHttp
        // calls onClosed.
        webSocket.close(1000, null);
    }

    // The spaces around the code let onSocketFailure match " 1007 " and the like.
    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        fail(webSocket, "closed " + code + " " + reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // String.valueOf turns a null exception message into "null" instead of throwing.
        String message = String.valueOf(t.getMessage());
        if (response != null) {
            message = message + " " + response.code() + " " + response.message();
        }
        fail(webSocket, message);
    }

    // A socket the session has already replaced is ignored.
    private boolean stale(WebSocket webSocket) {
        WebSocket current = session.socket;
        // When there is no current socket (null), nothing counts as stale, so events from any
        // socket pass.
        return current != null && current != webSocket;
    }

    private void handle(WebSocket webSocket, String text) {
        if (stale(webSocket)) {
            return;
        }
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (Exception e) {
            // Frames that are not a JSON object are dropped silently.
            return;
        }
        GeminiLiveSession.handleMessage(session, message);
    }

    private void fail(WebSocket webSocket, String message) {
        if (stale(webSocket)) {
            return;
        }
        GeminiLiveSession.onSocketFailure(session, message);
        // The owner's onClosed runs only if the session is no longer active after onSocketFailure.
        if (!session.active) {
            session.onClosed.invoke();
        }
    }
}
