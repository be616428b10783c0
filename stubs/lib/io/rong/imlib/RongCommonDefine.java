/* Stand-in for RongCloud IMLib 2.x RongCommonDefine (not served): the history paging direction. */
package io.rong.imlib;

public class RongCommonDefine {
    /** FRONT: messages older than the given time, newest first. */
    public enum GetMessageDirection {
        FRONT
    }
}
