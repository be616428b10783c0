/*
 * Stand-in for com.applovin.adview.AppLovinInterstitialAd of the AppLovin SDK 11.3.1
 * (com.applovin:applovin-sdk; it needs AppLovin's remote ad servers). The dialog it creates shows
 * nothing visible; showAndRender reports, each posted to the main thread in this order:
 * adDisplayed, videoPlaybackBegan, videoPlaybackEnded (100%, fully watched), adHidden. The stand-in
 * ad is never clicked.
 */
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        // Both arguments are ignored, and each call returns a new, separate dialog, whereas the
        // SDK's dialog is built on the SDK and context it is given.
        return new Dialog();
    }

    private static final class Dialog implements AppLovinInterstitialAdDialog {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private AppLovinAdDisplayListener displayListener;
        private AppLovinAdClickListener clickListener;
        private AppLovinAdVideoPlaybackListener videoListener;

        @Override
        public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
            displayListener = listener;
        }

        @Override
        public void setAdClickListener(AppLovinAdClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
            videoListener = listener;
        }

        @Override
        public void showAndRender(AppLovinAd ad) {
            if (ad == null) {
                Log.w("AppLovinInterstitialAd", "showAndRender without an ad");
                return;
            }
            mainHandler.post(() -> {
                if (displayListener != null) {
                    displayListener.adDisplayed(ad);
                }
            });
            mainHandler.post(() -> {
                if (videoListener != null) {
                    videoListener.videoPlaybackBegan(ad);
                }
            });
            mainHandler.post(() -> {
                if (videoListener != null) {
                    videoListener.videoPlaybackEnded(ad, 100d, true);
                }
            });
            mainHandler.post(() -> {
                if (displayListener != null) {
                    displayListener.adHidden(ad);
                }
            });
        }
    }
}
