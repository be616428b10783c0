/* Stand-in for the maker's in-house library com.kevin.core (not served): ThreadChecker reports,
 * in the log with the caller's stack, a call made on the wrong thread: check() for blocking work
 * on the main thread, checkMainThread() for UI work off it. It does not throw. */
package com.kevin.core.utils;

import android.os.Looper;

public final class ThreadChecker {

    private ThreadChecker() {
    }

    public static void check() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            StackTraceElement[] st = new Throwable().getStackTrace();
            LogUtil.warn("ThreadChecker", "blocking call on the main thread from "
                    + (st.length > 1 ? st[1] : "?"));
        }
    }

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            LogUtil.e("ThreadChecker", "expected the main thread, on " + Thread.currentThread().getName(),
                    new Throwable());
        }
    }
}
