package vchat.common.ad.reward;

import android.content.Context;
import android.text.TextUtils;

/**
 * AdMob rewarded video (platform 2). The AdMob SDK is not part of this build: the platform fills
 * every request that names an ad unit, on the main thread, and the shown video is not drawn; it
 * is reported opened, watched to the end and closed.
 */
public class GoogleRewardAd extends BaseRewardAd {

    @Override
    protected void requestAd(Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adId)) {
                    onAdFailed(1, "invalid ad unit id");
                } else {
                    onAdLoaded();
                }
            }
        });
    }

    @Override
    protected boolean presentAd(Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onAdOpened();
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onAdRewarded();
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onAdClosed();
            }
        });
        return true;
    }
}
