package com.lornerio.bridge;

/** Told when a Live connection has finished its setup, for what must wait for it. */
public interface ReadyListener {
    void onReady();
}
