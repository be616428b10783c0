package vchat.common.manager;

import com.blankj.utilcode.util.SPUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import vchat.common.mvp.StorageContext;

/**
 * Counts per day and per user (in the user's storage): a count starts again at 0 on a new day.
 */
public class DayCountManager {

    private static final DayCountManager instance = new DayCountManager();

    public static DayCountManager getInstance() {
        return instance;
    }

    /** Today's count of key. */
    public synchronized int getCount(String key, StorageContext context) {
        SPUtils storage = context.getStorage();
        // Days are compared as yyyyMMdd text in the device's time zone. A count stored on another
        // day reads as 0 but is not erased.
        if (!today().equals(storage.getString("day_count_day_" + key))) {
            return 0;
        }
        return storage.getInt("day_count_" + key, 0);
    }

    /** Adds one to today's count of key and returns the new count. */
    public synchronized int increaseCount(String key, StorageContext context) {
        int count = getCount(key, context) + 1;
        SPUtils storage = context.getStorage();
        // The day and the count are written together. For example, a count of 5 from yesterday
        // becomes 1 today, not 6.
        storage.put("day_count_day_" + key, today());
        storage.put("day_count_" + key, count);
        return count;
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
