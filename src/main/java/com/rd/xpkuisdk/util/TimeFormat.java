package com.rd.xpkuisdk.util;

import java.util.Locale;

/**
 * Formats a time in milliseconds for display.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** "mm:ss", e.g. 65400 gives "01:05". */
    public static String format(long ms) {
        return format(ms, false);
    }

    /**
     * @param withHours "HH:mm:ss" instead of "mm:ss", e.g. 3725000 gives "01:02:05"; without hours
     *                  the minutes run on past 59
     */
    public static String format(long ms, boolean withHours) {
        long seconds = Math.max(0, ms) / 1000;
        if (withHours) {
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
