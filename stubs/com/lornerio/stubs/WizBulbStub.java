package com.lornerio.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stands for a WiZ smart bulb: listens for its UDP JSON commands on 127.0.0.1:38899 (the port
 * DeviceControl sends to), answers getPilot with its state and setPilot by changing the state,
 * and an unknown method with an error, as the bulb does.
 */
public final class WizBulbStub implements AutoCloseable {
    public static final int PORT = 38899;
    private final DatagramSocket socket;
    private final JSONObject state = new JSONObject();

    public WizBulbStub() throws Exception {
        socket = new DatagramSocket(PORT, InetAddress.getByName("127.0.0.1"));
        state.put("mac", "a8bb50000001").put("state", false).put("dimming", 100).put("temp", 4200);
        Thread thread = new Thread(this::serve, "wiz-bulb-stub");
        thread.setDaemon(true);
        thread.start();
    }

    /** A copy of the bulb's state: state, dimming, r, g, b, temp. */
    public synchronized JSONObject state() throws Exception {
        return new JSONObject(state.toString());
    }

    private void serve() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (Exception e) {
                // a bad packet gets no answer, as with the bulb
            }
        }
    }

    private synchronized String answer(String text) throws Exception {
        JSONObject request = new JSONObject(text);
        String method = request.optString("method");
        JSONObject reply = new JSONObject().put("method", method).put("env", "pro");
        if (method.equals("getPilot")) {
            return reply.put("result", new JSONObject(state.toString()).put("rssi", -48)).toString();
        }
        if (method.equals("setPilot")) {
            JSONObject params = request.optJSONObject("params");
            if (params == null) {
                return reply.put("error", new JSONObject().put("code", -32602).put("message", "Invalid params")).toString();
            }
            // A colour replaces the white temperature and the other way round.
            if (params.has("r")) state.remove("temp");
            if (params.has("temp")) {
                state.remove("r");
                state.remove("g");
                state.remove("b");
            }
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                state.put(key, params.get(key));
            }
            return reply.put("result", new JSONObject().put("success", true)).toString();
        }
        return reply.put("error", new JSONObject().put("code", -32601).put("message", "Method not found")).toString();
    }

    @Override
    public void close() {
        socket.close();
    }
}
