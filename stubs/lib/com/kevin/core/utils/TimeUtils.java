/* Stand-in for the maker's in-house library com.kevin.core (not served): TimeUtils gives a day-key
 * date format, the next local midnight and a clock text for a span of milliseconds. */
package com.kevin.core.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TimeUtils {

    /** Day key, e.g. "2024-01-31". */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private TimeUtils() {
    }

    /** The time in milliseconds of the coming local midnight. */
    public static long getMidnightMillis() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A span in milliseconds as "HH:mm:ss". */
    public static String formatClock(long millis) {
        long s = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }
}
