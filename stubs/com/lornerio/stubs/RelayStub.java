package com.lornerio.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stands for webhook relays (smart plugs, door locks) on loopback: GET or POST
 * /relay/{name}/on or /off switches that relay and answers its new state; any other path is 404.
 * Every call is recorded as "METHOD /path".
 */
public final class RelayStub extends LoopbackStub<RelayStub> {
    public final List<String> calls = new ArrayList<>();
    public final Map<String, String> states = new LinkedHashMap<>();

    public RelayStub() throws Exception {
        start();
    }

    /** The address of a relay's on or off switch. */
    public String url(String relay, String state) {
        return server.url("/relay/" + relay + "/" + state).toString();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath() == null ? "" : request.getPath();
        calls.add(request.getMethod() + " " + path);
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("relay") || !(parts[3].equals("on") || parts[3].equals("off"))) {
            return new MockResponse().setResponseCode(404).setBody("{\"ok\":false}");
        }
        states.put(parts[2], parts[3]);
        return new MockResponse().setBody("{\"ok\":true,\"relay\":\"" + parts[2] + "\",\"state\":\"" + parts[3] + "\"}");
    }
}
