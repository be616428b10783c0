package vchat.common.ad.reward;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinSdk;
import com.kevin.core.app.AppManager;
import com.kevin.core.app.KlCore;

/**
 * AppLovin rewarded video of a single slot (platform 5). Like ALSingleInterstitialAd it loads only
 * for an activity and builds its dialog when the ad arrives, on the activity in front then; with
 * no live activity the load fails with code 2001.
 */
public class ALSingleRewardAd extends ALRewardAd {

    @Override
    protected void requestAd(Context context) {
        // Only an activity may start the load; any other context fails with code 2.
        if (!(context instanceof Activity)) {
            onAdFailed(2, "not an activity");
            return;
        }
        // A dialog left from an earlier load is dropped; only the dialog built when this ad
        // arrives is shown.
        dialog = null;
        super.requestAd(context);
    }

    @Override
    protected void onReceived(AppLovinAd ad) {
        // The dialog is hosted by the activity in front when the ad arrives, not by the one that
        // asked.
        Activity activity = AppManager.getInstance().getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            onAdFailed(2001, "no active activity");
            return;
        }
        // Built before super.onReceived marks the unit ready, so presentAd finds it.
        dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(KlCore.getContext()), activity);
        super.onReceived(ad);
    }
}
