/* Stand-in for the maker's in-house library com.kevin.core (not served): AppUtils tells whether the
 * app is in the background (no activity of it started), as tracked by AppManager. */
package com.kevin.core.utils;

import android.content.Context;

import com.kevin.core.app.AppManager;

public final class AppUtils {

    private AppUtils() {
    }

    public static boolean isBackground(Context context) {
        return AppManager.getInstance().isInBackground();
    }
}
