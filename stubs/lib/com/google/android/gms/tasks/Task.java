/*
 * Stand-in for Play services' Task (see README): a result that one thread completes and another
 * awaits. Only what CloudPush calls, through Tasks.await.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.CompletableFuture;

public class Task<T> {
    final CompletableFuture<T> result = new CompletableFuture<>();

    /** Completed by the library that hands the task out. */
    public Task<T> complete(T value) {
        result.complete(value);
        return this;
    }
}
