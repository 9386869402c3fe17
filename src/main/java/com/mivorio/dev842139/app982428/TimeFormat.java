/*
 * Splits whole seconds into hours, minutes and seconds; negative input counts as 0.
 */
package com.mivorio.dev842139.app982428;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        // 3,725,000 ms gives 3725 s, so 1 h, 2 min, 5 s: "1:02:05"; 605,000 ms gives "10:05".
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
