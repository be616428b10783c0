/* Stand-in for the maker's in-house library com.kevin.core (not served): AppHandler posts work to
 * the Android main thread. */
package com.kevin.core.app;

import android.os.Handler;
import android.os.Looper;

public final class AppHandler {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AppHandler() {
    }

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void postDelayed(long delayMillis, Runnable runnable) {
        MAIN.postDelayed(runnable, delayMillis);
    }
}
