/* Stand-in for the in-house jifen framework app helper (not served), written from its one caller
 * (vchat/common/analytics/Analytics.kt). The name setChannel is a descriptive one chosen for this
 * stand-in (the published one is obfuscated). The channel only labelled remote reports, which this
 * stand-in does not make, so it is not kept. */
package com.jifen.framework.core.utils;

import android.content.Context;

public final class AppUtil {

    private AppUtil() {
    }

    public static void setChannel(Context context, String channel) {
    }
}
