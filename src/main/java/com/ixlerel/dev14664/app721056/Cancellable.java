/*
 * Declares a cancellation flag that cancel() sets and isCancelled() reads.
 */
package com.ixlerel.dev14664.app721056;

/**
 * A token that one thread cancels and another polls.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
