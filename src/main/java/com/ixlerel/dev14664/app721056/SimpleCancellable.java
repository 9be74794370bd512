/*
 * Holds a one-way cancel flag; it is volatile, so a cancel made on one thread is seen by a task
 * polling on another.
 */
package com.ixlerel.dev14664.app721056;

public class SimpleCancellable implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
