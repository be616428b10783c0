package vchat.common.ad.reward;

import android.content.Context;
import android.text.TextUtils;

/**
 * A rewarded video of a platform whose SDK is not part of this build (AdMob, Audience Network):
 * the platform fills every request that names an ad unit, on the main thread, and the shown video
 * is not drawn; it is reported opened, watched to the end and closed.
 */
abstract class PlatformStandInRewardAd extends BaseRewardAd {

    /** What the platform calls the ad's id, for the failure message. */
    private final String idName;

    PlatformStandInRewardAd(String idName) {
        this.idName = idName;
    }

    @Override
    protected void requestAd(Context context) {
        // Posted, so the answer reaches the listener after load has returned, following its
        // onPrepared.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adId)) {
                    onAdFailed(1, "invalid " + idName);
                } else {
                    onAdLoaded();
                }
            }
        });
    }

    @Override
    protected boolean presentAd(Context context) {
        // Three posts on one queue keep the order: opened, rewarded, closed. The close then
        // carries a new transaction id. show sets status 0 before any of them runs.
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
