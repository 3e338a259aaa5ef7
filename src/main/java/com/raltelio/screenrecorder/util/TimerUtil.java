/*
 * Lets callers schedule, replace and cancel delayed or repeating tasks by string id. The map of
 * pending futures is guarded by the class lock. All tasks share one thread, so a long run holds
 * back every other timer.
 */
package com.raltelio.screenrecorder.util;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Named timers on one background thread. A task that throws ends only its own run, not the
 * thread.
 */
public class TimerUtil {
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TimerUtil");
        // A daemon thread, so pending timers never keep the process from exiting.
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, ScheduledFuture<?>> timers = new HashMap<>();

    // A new schedule under an id that is still pending replaces it.
    public static synchronized void scheduleTimer(String id, long delayMs, boolean repeat, TimerTask task) {
        cancelTimer(id);
        ScheduledFuture<?> future;
        if (repeat) {
            // The fixed delay counts from the end of each run. With 1000 ms and a task that takes
            // 200 ms, runs start 1200 ms apart.
            future = executor.scheduleWithFixedDelay(task, delayMs, delayMs, TimeUnit.MILLISECONDS);
        } else {
            future = executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        }
        timers.put(id, future);
    }

    public static synchronized void cancelTimer(String id) {
        // A finished one-shot task keeps its entry until it is cancelled or replaced.
        // cancel(false) lets a run already in progress complete.
        ScheduledFuture<?> future = timers.remove(id);
        if (future != null) {
            future.cancel(false);
        }
    }
}
