package com.lornerio.stubs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the PC program at the other end of the PC link (the app's BridgeService). It listens on
 * loopback for the phone's websocket at ws://127.0.0.1:PORT/phone, sends each phone that links one command
 * {"id": n, "action": ACTION, "args": {...}}, and prints the answer the phone sends back ({"id": n, ...}).
 */
public final class PcHostStub extends LoopbackStub<PcHostStub> {
    /** The answers, in the order they came. */
    public final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
    /** How many times a phone has linked. */
    public final AtomicInteger links = new AtomicInteger();
    private final AtomicInteger ids = new AtomicInteger();
    private final String action;
    private final JSONObject args;
    private volatile WebSocket link;

    public PcHostStub(String action, JSONObject args) {
        this.action = action;
        this.args = args;
    }

    /** Drops the current link, as a PC program that goes away would. */
    public void dropLink() {
        link.close(1001, "pc going away");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!"/phone".equals(request.getPath())) return new MockResponse().setResponseCode(404);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                link = ws;
                links.incrementAndGet();
                try {
                    String command = new JSONObject().put("id", ids.incrementAndGet()).put("action", action)
                            .put("args", args).toString();
                    System.out.println("pc: phone linked, sending " + command);
                    ws.send(command);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                System.out.println("pc: answer " + text);
                try {
                    answers.add(new JSONObject(text));
                } catch (JSONException e) {
                    System.out.println("pc: not JSON: " + e.getMessage());
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                System.out.println("pc: phone left (" + code + " " + reason + ")");
            }
        });
    }
}
