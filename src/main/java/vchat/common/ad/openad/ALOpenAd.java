/*
 * Loads one AppLovin interstitial for the launch slot and shows it once in a dialog on the front
 * activity. Load results pass through the base class, which stamps the load time or reports the
 * failure. Closing the dialog runs the caller's onClosed. show refuses when the ad is invalid per
 * the base class, or when no live activity can host the dialog.
 */
package vchat.common.ad.openad;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.kevin.core.app.AppManager;

import vchat.common.analytics.Analytics;
import vchat.common.entity.AdItem;
import vchat.common.entity.Ads;

/**
 * AppLovin interstitial shown at launch (platform 4): loaded through the AppLovin ad service and
 * shown in an AppLovin dialog over the current activity; closing the dialog ends the ad.
 */
public class ALOpenAd extends BaseOpenAd {

    private final AppLovinSdk sdk;
    private volatile AppLovinAd appLovinAd;

    public ALOpenAd(Context context, Ads ads, AdItem item) {
        super(ads, item);
        // Fetched at construction so loadAsync and show use the same SDK instance.
        sdk = AppLovinSdk.getInstance(context);
    }

    @Override
    public void loadAsync(Context context, final ILoadCallback callback) {
        reportRequest();
        sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                // Stored before the base stamps the load time, so show finds the ad once
                // isAdInvalidated turns false.
                appLovinAd = ad;
                onPlatformLoaded(callback);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                onPlatformFailed(callback, errorCode, "");
            }
        });
    }

    @Override
    public boolean show(final Runnable onClosed) {
        Activity activity = AppManager.getInstance().getCurrentActivity();
        if (isAdInvalidated() || appLovinAd == null || activity == null || activity.isFinishing()) {
            return false;
        }
        // Marked before rendering so isAdInvalidated turns true and a second show call is refused.
        shown = true;
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(sdk, activity);
        dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
                onDisplayed();
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                // Hiding the dialog is the only path here that runs onClosed.
                onClosed.run();
            }
        });
        dialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                // Clicks are reported under the position id from ads and this item's ad id.
                Analytics.getInstance().reportAdClick(ads.getId(), getAdId(), "open");
            }
        });
        dialog.showAndRender(appLovinAd);
        return true;
    }

    @Override
    public void release() {
        super.release();
        appLovinAd = null;
    }
}
