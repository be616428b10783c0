/* Stand-in for the maker's in-house library com.kevin.core (not served): LogStatus, the outcome a
 * monitored log line reports (see LogUtil.dispatch and IMonitorEngin). */
package com.kevin.core.utils;

public enum LogStatus {
    NORMAL,
    SUCCESS,
    FAILED
}
