/*
 * Stand-in for com.applovin.sdk.AppLovinSdk of the AppLovin SDK 11.3.1 (com.applovin:applovin-sdk;
 * it needs AppLovin's remote ad servers). One SDK per process. Its ad service fills every request:
 * adReceived is posted to the main thread with an ad that shows nothing. The mediation debugger
 * (a remote-driven screen) is only logged.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public final class AppLovinSdk {

    private static final String TAG = "AppLovinSdk";
    private static AppLovinSdk instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicLong nextAdId = new AtomicLong(1);
    /**
     * This service never calls failedToReceiveAd, unlike the SDK, which reports a load that gets
     * no ad through it.
     */
    private final AppLovinAdService adService = (adSize, callback) -> {
        AppLovinAd ad = new StandInAd(nextAdId.getAndIncrement(), adSize);
        Log.d(TAG, "loaded " + ad);
        mainHandler.post(() -> callback.adReceived(ad));
    };

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public void showMediationDebugger() {
        Log.d(TAG, "mediation debugger requested (not shown by the stand-in)");
    }

    private static final class StandInAd implements AppLovinAd {
        private final long id;
        private final AppLovinAdSize size;

        StandInAd(long id, AppLovinAdSize size) {
            this.id = id;
            this.size = size;
        }

        @Override
        public String toString() {
            return "AppLovinAd #" + id + " (" + size + ")";
        }
    }
}
