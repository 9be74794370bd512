/*
 * Returns 1, 2, 3 and so on from a shared atomic counter, so concurrent callers get distinct
 * values.
 */
package com.ixlerel.dev14664.app721056;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are unique within the process, so PendingIntents are never shared.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
