/* Stand-in for the maker's in-house library com.kevin.core (not served): StatusBarUtil gives the
 * status bar height from the framework dimension. */
package com.kevin.core.utils;

import android.content.Context;
import android.content.res.Resources;

public final class StatusBarUtil {

    private StatusBarUtil() {
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return res.getDimensionPixelSize(id);
        }
        return (int) (24 * res.getDisplayMetrics().density + 0.5f);
    }
}
