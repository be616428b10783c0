package vchat.common.ad.reward;

import android.content.Context;
import android.text.TextUtils;

/**
 * Facebook Audience Network rewarded video (platform 1). The Audience Network SDK is not part of
 * this build: the platform fills every request that names a placement, on the main thread, and
 * the shown video is not drawn; it is reported opened, watched to the end and closed.
 */
public class FaceBookRewardAd extends BaseRewardAd {

    @Override
    protected void requestAd(Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adId)) {
                    onAdFailed(1, "invalid placement id");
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
