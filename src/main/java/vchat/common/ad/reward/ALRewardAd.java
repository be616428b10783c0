/*
 * Asks the AppLovin ad service for an interstitial-size ad and keeps it until BaseRewardAd.show
 * calls presentAd. presentAd wires the dialog's display, playback and click events to the base
 * class's reporting hooks, then clears the stored ad and dialog before showing, so each loaded ad
 * is shown at most once. requestAd, then onReceived, sets status 1 through onAdLoaded.
 */
package vchat.common.ad.reward;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.kevin.core.app.AppManager;

/**
 * AppLovin rewarded video through mediation (platform 4): loaded through the AppLovin ad service
 * and played in an AppLovin dialog built when shown, over the showing activity. The reward is
 * earned when the video was watched to the end.
 */
public class ALRewardAd extends BaseRewardAd {

    protected AppLovinAd appLovinAd;
    /** Built when shown, unless a subclass builds it on load. */
    protected AppLovinInterstitialAdDialog dialog;

    @Override
    protected void requestAd(Context context) {
        // Dropping the previous ad first makes presentAd return false until this load answers, so
        // a stale ad is never shown.
        appLovinAd = null;
        AppLovinSdk.getInstance(context).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                onReceived(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                onAdFailed(errorCode, "");
            }
        });
    }

    /**
     * A hook run before the load is reported, so a subclass can prepare the dialog or fail the
     * load instead.
     */
    protected void onReceived(AppLovinAd ad) {
        appLovinAd = ad;
        onAdLoaded();
    }

    @Override
    protected boolean presentAd(Context context) {
        if (appLovinAd == null) {
            return false;
        }
        // A dialog already built by a subclass on load is reused; otherwise one is built now.
        if (dialog == null) {
            // Uses the given activity while it is live, else the one in front; with neither,
            // presentAd returns false and the base class keeps status 1.
            Activity activity = context instanceof Activity && !((Activity) context).isFinishing()
                    ? (Activity) context : AppManager.getInstance().getCurrentActivity();
            if (activity == null) {
                return false;
            }
            dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(activity), activity);
        }
        dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
                onAdOpened();
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                onAdClosed();
            }
        });
        dialog.setAdVideoPlaybackListener(new AppLovinAdVideoPlaybackListener() {
            @Override
            public void videoPlaybackBegan(AppLovinAd ad) {
            }

            @Override
            public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
                // Only a full view rewards; a partial one closes with isReward false and an empty
                // info.
                if (fullyWatched) {
                    onAdRewarded();
                }
            }
        });
        dialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                onAdClicked();
            }
        });
        // The locals keep this show going after the fields are cleared for the next load.
        AppLovinAd ad = appLovinAd;
        AppLovinInterstitialAdDialog shownDialog = dialog;
        // Both are used up by this show; the load after the close brings new ones.
        appLovinAd = null;
        dialog = null;
        shownDialog.showAndRender(ad);
        return true;
    }

    @Override
    public void release() {
        super.release();
        appLovinAd = null;
        dialog = null;
    }
}
