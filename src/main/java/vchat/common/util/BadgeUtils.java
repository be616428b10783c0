package vchat.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The number on the app icon (unread notifications). The count is kept here and announced with
 * the launcher badge broadcast that badge-aware launchers listen for; other launchers ignore it.
 */
public final class BadgeUtils {

    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private static int badgeCount;

    private BadgeUtils() {
    }

    /** Sets the icon badge to count (0 or less clears it). */
    public static synchronized void setBadgeCount(int count, Context context) {
        // Negative counts are stored as 0, which clears the badge.
        badgeCount = Math.max(0, count);
        // The broadcast names the launcher activity. Without a launch intent nothing is sent, but
        // the count is still stored.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
