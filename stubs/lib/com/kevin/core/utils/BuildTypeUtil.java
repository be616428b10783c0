/* Stand-in for the maker's in-house library com.kevin.core (not served): BuildTypeUtil tells a
 * debuggable build from a release build by the app's FLAG_DEBUGGABLE. */
package com.kevin.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.kevin.core.app.KlCore;

public final class BuildTypeUtil {

    private BuildTypeUtil() {
    }

    public static boolean isDebug() {
        Context c = KlCore.getContext();
        if (c == null) {
            return false;
        }
        ApplicationInfo info = c.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isRelease() {
        return !isDebug();
    }
}
