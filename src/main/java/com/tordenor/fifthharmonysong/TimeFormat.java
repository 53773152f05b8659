package com.tordenor.fifthharmonysong;

import java.util.Locale;

/**
 * Formats a play time for the time labels: m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** A negative time (-1, none known) reads 0:00, as the screens show it. */
    public static String format(int millis) {
        // Milliseconds are dropped: 59999 reads 0:59, and -1 reads 0:00.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // 3725000 ms is 3725 s, so 1 h, 2 min, 5 s, which reads 1:02:05. Locale.US keeps the
            // digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
