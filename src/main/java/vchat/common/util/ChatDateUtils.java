package vchat.common.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import vchat.common.R;

/**
 * The time label above a chat message: the time of day for today, "Yesterday" with the time for
 * yesterday, month and day with the time within this year, the full date otherwise.
 */
public final class ChatDateUtils {

    private ChatDateUtils() {
    }

    public static String formatChatTime(long time, Context context) {
        Calendar message = Calendar.getInstance();
        message.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        // Every label uses the 24-hour HH:mm clock.
        String clock = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
        if (sameDay(message, now)) {
            return clock;
        }
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add crosses month and year ends, so on 1 January "yesterday" is 31 December of
        // the previous year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(message, yesterday)) {
            return context.getString(R.string.chat_time_yesterday, clock);
        }
        // The year is dropped only when the message falls in the current calendar year.
        String pattern = message.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Days are compared by year and day of year in the default time zone.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
