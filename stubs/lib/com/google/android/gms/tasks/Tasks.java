/*
 * Stand-in for Play services' Tasks (see README): await only.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        // Waits on any thread; Play services instead throws IllegalStateException when called on
        // the main thread.
        return task.result.get(timeout, unit);
    }
}
