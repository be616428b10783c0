/*
 * Stand-in for com.umeng.analytics.MobclickAgent of the Umeng analytics SDK (com.umeng.umsdk:common
 * 9.3.8; it reports to Umeng's remote servers). Only the members the app calls; nothing is sent
 * anywhere, each call is written to the log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.d(TAG, "event " + eventId + " " + map);
    }

    public static void onProfileSignIn(String id) {
        Log.d(TAG, "profile sign in: " + id);
    }

    public static void onProfileSignOff() {
        Log.d(TAG, "profile sign off");
    }
}
