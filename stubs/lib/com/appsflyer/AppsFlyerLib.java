/*
 * Stand-in for com.appsflyer.AppsFlyerLib of the AppsFlyer SDK 5.4.3 (com.appsflyer:af-android-sdk;
 * it reports installs to AppsFlyer's remote servers). Only getAppsFlyerUID: like the SDK, an id of
 * the form "<install time millis>-<random>" made once per install and kept in the app's
 * SharedPreferences. Nothing is sent anywhere.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("AF_INSTALLATION", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + (new SecureRandom().nextLong() & Long.MAX_VALUE);
            prefs.edit().putString("AF_INSTALLATION", uid).apply();
        }
        return uid;
    }
}
