package com.zaltelio.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task once, after a delay, on a shared daemon timer thread. cancel() keeps it from running.
 */
public class Timeout extends TimerTask {

    private static final Timer TIMER = new Timer("Timeout", true);

    private final Task task;

    public Timeout(Task task) {
        this.task = task;
    }

    public Timeout start(long ms) {
        TIMER.schedule(this, ms);
        return this;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable ignored) {
            // What a task throws is dropped, so the shared timer thread keeps running.
        }
    }

    public interface Task {
        void run() throws Exception;
    }
}
