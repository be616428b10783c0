package vchat.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The distribution channel, app key and deep-link scheme, read from the manifest's meta-data
 * (CHANNEL, APP_KEY, SCHEME); the package name stands in where one is missing.
 */
public class ChannelUtil {

    public static String getChannel(Context context) {
        // "official" is returned when the manifest has no CHANNEL entry.
        return metaData(context, "CHANNEL", "official");
    }

    public static String getAppKey(Context context) {
        return metaData(context, "APP_KEY", context.getPackageName());
    }

    public static String getScheme(Context context) {
        return metaData(context, "SCHEME", context.getPackageName());
    }

    /** The channel as the analytics tracker wants it. */
    public static String b(Context context) {
        // Same value as getChannel.
        return getChannel(context);
    }

    private static String metaData(Context context, String key, String fallback) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            // A numeric manifest value is read back as a number, so String.valueOf turns any
            // stored type into text.
            if (data != null && data.get(key) != null) {
                return String.valueOf(data.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall back below
        }
        return fallback;
    }
}
