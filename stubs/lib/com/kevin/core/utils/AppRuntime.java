/* Stand-in for the maker's in-house library com.kevin.core (not served): AppRuntime.getRuntimeTag
 * names the running process and thread for log lines, e.g. "1234-main". */
package com.kevin.core.utils;

import android.os.Process;

public final class AppRuntime {

    private AppRuntime() {
    }

    public static String getRuntimeTag() {
        return Process.myPid() + "-" + Thread.currentThread().getName();
    }
}
