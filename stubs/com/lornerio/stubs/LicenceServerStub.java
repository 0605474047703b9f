package com.lornerio.stubs;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Stands in for the licence server (LicenceConfig.baseUrl, launch extra "licence_url") on loopback.
 * It always refuses: every path the app calls answers {"ok":false,"code","msg"} built from the
 * request it got (the key's tail, the device), and it never sends a signature.
 */
public final class LicenceServerStub extends LoopbackStub<LicenceServerStub> {
    /** Listening at once; url() is the address to hand the app. */
    public LicenceServerStub() throws IOException {
        start();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        JSONObject body;
        try {
            body = new JSONObject(request.getBody().readUtf8());
        } catch (Exception e) {
            return refuse(400, "bad_request", "The request was not JSON.", false);
        }
        String key = body.optString("key").trim();
        String tail = key.length() > 4 ? key.substring(key.length() - 4) : key;
        String device = body.optString("device");
        switch (String.valueOf(request.getPath())) {
            case "/v1/activate":
            case "/v1/shift":
            case "/v1/check":
                if (key.isEmpty()) return refuse(200, "no_licence", "No licence is active for device " + device + ".", false);
                return refuse(200, "invalid_key", "The key ending " + tail + " is not a valid licence key.", false);
            case "/v1/trial/use":
                return refuse(200, "trial_used", "The free commands for device " + device + " are used up.", true);
            case "/v1/toolpack":
                return refuse(200, "no_licence", "No tool pack for device " + device + ".", false);
            default:
                return refuse(404, "not_found", "No such path: " + request.getPath(), false);
        }
    }

    private static MockResponse refuse(int status, String code, String msg, boolean withTrial) {
        JSONObject out = new JSONObject();
        try {
            out.put("ok", false).put("code", code).put("msg", msg);
            if (withTrial) out.put("left", 0).put("total", 2);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(out.toString());
    }
}
