package vchat.common.util;

import com.blankj.utilcode.util.SPUtils;

import java.util.Calendar;

/**
 * Time helpers of the app.
 */
public class TimeUtil {

    /** Where the voice room keeps when it last offered the first-pay pack (see getCurrentTime). */
    private static final String KEY_FIRST_PAY_DIALOG_TIME = "first_pay_dialog_time";

    /** A length of time given in seconds, as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long seconds) {
        // Same output as TimeFormatUtil.formatDuration, but for long values. Hours are not padded,
        // so 36000 gives "10:00:00".
        long s = Math.max(seconds, 0);
        if (s >= 3600) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
        }
        return String.format(java.util.Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** Now, in milliseconds. */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Whether today is a new day for the first-pay offer: true when it was never shown, or last
     * shown on an earlier calendar day.
     */
    public static boolean isNewDay() {
        long last = SPUtils.getInstance().getLong(KEY_FIRST_PAY_DIALOG_TIME, 0L);
        // 0 is the default for a key that was never stored, so an offer never shown counts as a
        // new day.
        if (last <= 0) {
            return true;
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(last);
        Calendar now = Calendar.getInstance();
        // Calendar days are compared in the default time zone. Any stored time on a different day,
        // earlier or later, counts as a new day.
        return now.get(Calendar.YEAR) != then.get(Calendar.YEAR)
                || now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR);
    }
}
