package com.lornerio.stubs;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

/** What the HTTP stand-ins share: their server on a free loopback port, its base URL, and closing it. */
public abstract class LoopbackStub<S extends LoopbackStub<S>> extends Dispatcher implements AutoCloseable {
    public final MockWebServer server = new MockWebServer();

    @SuppressWarnings("unchecked")
    public S start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
        return (S) this;
    }

    /** The base URL to hand to the app's setting, e.g. http://127.0.0.1:40123 */
    public String url() {
        String u = server.url("/").toString();
        return u.substring(0, u.length() - 1);
    }

    /** Stops the server; a socket the app still holds open is cut. */
    @Override
    public void close() {
        try {
            server.shutdown();
        } catch (IOException e) {
            // an open socket outlived the wait: the server is down anyway
        }
    }
}
