/* Stand-in for the maker's in-house library com.kevin.core (not served): DateUtil formats and
 * parses dates. The app's birthdays are "dd/MM/yyyy", so the date patterns are that one. */
package com.kevin.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    public static final String DEFAULT_PATTERN = "dd/MM/yyyy";
    public static final String DEFAULT_FORMAT = DEFAULT_PATTERN;
    public static final String DATE_PATTERN = DEFAULT_PATTERN;
    public static final String DATE_FORMAT = DEFAULT_PATTERN;
    public static final String FORMAT_HH_MM = "HH:mm";

    private DateUtil() {
    }

    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** The parsed date, or null when the text is empty or does not match. */
    public static Date parseDate(String text, String pattern) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            return f.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Calendar parseCalendar(String text, String pattern) {
        Date d = parseDate(text, pattern);
        if (d == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    /** Whole years since a "dd/MM/yyyy" birthday; 0 when it cannot be read. */
    public static int getAge(String birthday) {
        Calendar birth = parseCalendar(birthday, DEFAULT_PATTERN);
        if (birth == null) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return Math.max(age, 0);
    }

    /** A duration in seconds as "HH:mm:ss". */
    public static String formatDuration(long seconds) {
        long s = Math.max(seconds, 0);
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    public static boolean isSameDay(long millis1, long millis2) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(millis1);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(millis2);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
