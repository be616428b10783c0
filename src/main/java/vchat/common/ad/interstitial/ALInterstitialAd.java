/*
 * Loads one AppLovin interstitial at a time from the SDK's ad service and shows it in a dialog
 * built on the front activity when show is called. loadAd keeps the unit id and the SDK instance,
 * so reload depends on it having run first. Each request clears the held ad and sets status 0; the
 * load listener then sets 1 or 2 and tells the listener, tagged with the last show position.
 * Answers that arrive after release are dropped.
 */
package vchat.common.ad.interstitial;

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
import com.kevin.core.utils.LogUtil;

/**
 * AppLovin interstitial through mediation (platform 4): loaded through the AppLovin ad service
 * from any context; the display dialog is built when shown, on the activity in front then.
 */
public class ALInterstitialAd extends BaseInterstitialAd {

    private AppLovinSdk sdk;
    private AppLovinAd appLovinAd;

    @Override
    public void loadAd(Context context, String posId) {
        adId = posId;
        sdk = AppLovinSdk.getInstance(context);
        request();
    }

    @Override
    public void reload(Context context) {
        request();
    }

    private void request() {
        status = 0;
        // Cleared so show finds no ad until this request answers.
        appLovinAd = null;
        reportRequest(adId);
        sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                // Once released, late answers neither change the status nor reach a listener.
                if (released) {
                    return;
                }
                appLovinAd = ad;
                status = 1;
                if (listener != null) {
                    listener.onLoaded(showPos);
                }
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (released) {
                    return;
                }
                LogUtil.debug("ads_had", "AppLovin interstitial failed, code:" + errorCode);
                reportLoadFailed(adId, errorCode, "");
                status = 2;
                if (listener != null) {
                    listener.onLoadFailed(showPos);
                }
            }
        });
    }

    @Override
    public boolean show(final int pos) {
        showPos = pos;
        // A failed load is reported as a failure at once; any other not-ready state is reported
        // below as still loading.
        if (status == 2) {
            if (listener != null) {
                listener.onLoadFailed(pos);
            }
            return false;
        }
        Activity activity = AppManager.getInstance().getCurrentActivity();
        // With no front activity, or one that is finishing, there is nothing to host the dialog,
        // so the caller is told it is still loading.
        if (status != 1 || appLovinAd == null || activity == null || activity.isFinishing()) {
            if (listener != null) {
                listener.onLoading(pos);
            }
            return false;
        }
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(sdk, activity);
        dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
                if (listener != null) {
                    listener.onShown(pos);
                }
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                if (listener != null) {
                    listener.onHidden(pos);
                }
            }
        });
        dialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                reportClick(adId);
            }
        });
        // Kept in a local because the field is cleared before rendering.
        AppLovinAd ad = appLovinAd;
        // An ad is shown once; the reload after it is hidden brings the next one.
        appLovinAd = null;
        status = 0;
        reportShow(adId);
        dialog.showAndRender(ad);
        return true;
    }

    @Override
    public void release() {
        // The parent sets status 2 and drops the listener; clearing the ad releases the last
        // loaded AppLovin ad.
        super.release();
        appLovinAd = null;
    }
}
