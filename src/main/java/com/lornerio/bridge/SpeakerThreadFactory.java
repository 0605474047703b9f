/*
 * Makes threads named rbt-speaker, each running its task inside a PriorityTask built with 7.
 */
package com.lornerio.bridge;

import java.util.concurrent.ThreadFactory;

public final class SpeakerThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(
                new PriorityTask(7, runnable), "rbt-speaker");
    }
}
