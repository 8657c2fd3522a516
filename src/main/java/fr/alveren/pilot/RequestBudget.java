/*
 * Holds request time budgets and one daemon timer thread that runs a cancel action when a deadline
 * passes. arm schedules the action, and callers cancel the returned future if their work finishes
 * first.
 */
package fr.alveren.pilot;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class RequestBudget {
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "Alveren-request-deadline");
                // A daemon thread, so the timer never keeps the process alive.
                thread.setDaemon(true);
                return thread;
            });
    static int totalMillis(String operation) {
        if (operation.equals("analyze")) return 230_000;
        if (operation.equals("audio") || operation.equals("sync_audio")) return 45_000;
        return 20_000;
    }
    /**
     * The single timer thread runs its actions one after another, so a slow action delays the ones
     * after it.
     */
    static ScheduledFuture<?> arm(Runnable interrupt, long millis) {
        return TIMER.schedule(interrupt, millis, TimeUnit.MILLISECONDS);
    }
    static int connectMillis() { return 8_000; }
}
