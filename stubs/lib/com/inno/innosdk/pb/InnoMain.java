/* Stand-in for the in-house inno anti-fraud SDK entry point (not served; the real one is a native
 * device-fingerprint service), written from its callers: there is no fingerprint, so loadInfo gives
 * an empty token, and the user values passed to changeValueMap are not reported anywhere. */
package com.inno.innosdk.pb;

import android.content.Context;

import java.util.Map;

public final class InnoMain {

    private InnoMain() {
    }

    public static String loadInfo(Context context) {
        return "";
    }

    public static void changeValueMap(Map<String, Object> values) {
    }
}
