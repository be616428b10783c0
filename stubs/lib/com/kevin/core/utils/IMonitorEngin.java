/* Stand-in for the maker's in-house library com.kevin.core (not served): IMonitorEngin, a tagged
 * log channel an app implements; LogUtil.dispatch logs each line and hands it back through onLog.
 * warn and report are plain lines of the channel unless the implementation says otherwise. */
package com.kevin.core.utils;

public interface IMonitorEngin {

    void log(String msg);

    void logSuccess(String msg);

    void logWithStatus(String msg, LogStatus status);

    /** Called by LogUtil.dispatch for every line dispatched for this engine. */
    void onLog(LogStatus status, String msg);

    default void warn(String msg) {
        log(msg);
    }

    default void report(String msg) {
        log(msg);
    }
}
