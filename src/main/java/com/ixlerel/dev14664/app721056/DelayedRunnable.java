/*
 * Repeats a runnable on the main looper. start() schedules the first run after 500 ms, and each
 * run reposts itself until stop() removes the pending post.
 */
package com.ixlerel.dev14664.app721056;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from start() until stop().
 */
public class DelayedRunnable {
    private static final long DELAY_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeater;

    public DelayedRunnable(final Runnable runnable) {
        repeater = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Reposting after the run keeps at least 500 ms between runs. If the runnable
                // throws, the chain ends.
                handler.postDelayed(this, DELAY_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first makes a repeated start() restart the delay rather than begin a second
        // chain.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, DELAY_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
