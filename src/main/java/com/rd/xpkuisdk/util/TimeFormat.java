package com.rd.xpkuisdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a time in milliseconds, or a date, for display.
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

    /**
     * {@link #format(long, boolean)}, with the tenths of a second after it when withTenths is set,
     * e.g. 1500 without hours gives "00:01.5".
     */
    public static String format(long ms, boolean withHours, boolean withTenths) {
        String text = format(ms, withHours);
        return withTenths ? text + "." + Math.max(0, ms) % 1000 / 100 : text;
    }

    /**
     * A position or a time left as "mm:ss"; a negative time keeps its sign, e.g. -5000 gives
     * "-00:05".
     */
    public static String formatTime(long ms) {
        return ms < 0 ? "-" + format(-ms) : format(ms);
    }

    /** A moment, in epoch milliseconds, as "yyyy-MM-dd HH:mm" in the local time zone. */
    public static String formatDate(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(ms));
    }
}
