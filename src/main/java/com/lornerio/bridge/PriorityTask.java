package com.lornerio.bridge;

import android.os.Process;

/** Runs a task on the calling thread after raising it to audio priority (kind 7). */
public final class PriorityTask implements Runnable {
    public final Runnable task;

    public PriorityTask(int kind, Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        task.run();
    }
}
