package com.lornerio.stubs;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The phone's mic under Robolectric, for the start and the tests: it hears in real time (1280 bytes are 40 ms of
 * 16 kHz PCM16) a quiet room, or while `loud` has bytes left, someone speaking (16-bit samples of 0x4000).
 */
public final class PhoneMic implements ShadowAudioRecord.AudioRecordSource {
    /** Bytes of loud sound the mic has yet to hear (32000 a second); after them, the quiet room again. */
    public final AtomicInteger loud = new AtomicInteger();

    @Override
    public int readInByteArray(byte[] frame, int offset, int size, boolean blocking) {
        try {
            Thread.sleep(Math.max(1, size / 32));
        } catch (InterruptedException e) {
            return 0;
        }
        Arrays.fill(frame, offset, offset + size, (byte) 0);
        int stretch = Math.min(size, loud.getAndAccumulate(size, (left, n) -> Math.max(0, left - n)));
        for (int i = offset + 1; i < offset + stretch; i += 2) {
            frame[i] = 0x40;
        }
        return size;
    }
}
