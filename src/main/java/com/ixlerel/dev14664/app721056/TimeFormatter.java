/*
 * Formats milliseconds as minutes and seconds, truncating, so 1999 gives 0:01 and an hour gives
 * 60:00.
 */
package com.ixlerel.dev14664.app721056;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", e.g. 83000 gives "1:23". */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
