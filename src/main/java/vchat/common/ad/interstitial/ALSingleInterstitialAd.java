/*
 * Loads one interstitial ad through the AppLovin SDK ad service and shows it in a dialog tied to
 * the foreground activity. loadAd and reload both go through loadSingleAd, whose callbacks set the
 * inherited status (0 loading, 1 loaded, 2 failed) and tell the listener, using showPos. show
 * reads that status to render the ad, report a failure or report that it is still loading. The
 * display and click listeners are attached only at show time, so a dialog made by a later reload
 * gets them before it renders.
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
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.kevin.core.app.AppManager;
import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

public class ALSingleInterstitialAd extends BaseInterstitialAd {

    private AppLovinInterstitialAdDialog interstitialDialog;
    private AppLovinAd appLovinAd;

    //状态：0加载中，1加载完成，2加载失败
    private void loadSingleAd(Context context) {
        // The request is reported before the context check, so a rejected context still counts as
        // a request.
        reportRequest(adId);
        // Loading needs an Activity context; any other context fails at once with status 2 and no
        // SDK call.
        if (!(context instanceof Activity)) {
            status = 2;
            if(listener != null)
            {
                listener.onLoadFailed(showPos);
            }

            return;
        }

        AppLovinAdService appLovinAdService = AppLovinSdk.getInstance(context).getAdService();

        appLovinAdService.loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {

            @Override
            public void adReceived(AppLovinAd appLovinAd) {

                LogUtil.debug("ads_had", "AppLovin single谷歌广告加载成功");
                //获取广告完毕后，创建dialog
                ALSingleInterstitialAd.this.appLovinAd = appLovinAd;
                // The dialog is bound to whatever activity is in front when the ad arrives, which
                // can differ from the context that started the load.
                Activity currentActivity = AppManager.getInstance().getCurrentActivity();

                if (currentActivity != null && !currentActivity.isFinishing()) {
                    interstitialDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(KlCore.getContext()), currentActivity);
                    status = 1;

                    if(listener != null)
                    {
                        listener.onLoaded(showPos);
                    }

                } else {
                    // The received ad stays in appLovinAd, but status 2 makes show refuse it; the
                    // report carries code 2001 and a text reason.
                    reportLoadFailed(adId,2001,"no active activity");
                    status = 2;

                    if(listener != null)
                    {
                        listener.onLoadFailed(showPos);
                    }

                }
            }

            @Override
            public void failedToReceiveAd(int errorCode) {

                LogUtil.debug("ads_had", "AppLovin single广告加载错误=》code:" + errorCode);
                reportLoadFailed(adId,errorCode,"");
                status = 2;

                if(listener != null)
                {
                    listener.onLoadFailed(showPos);
                }

            }
        });

    }

    /**
     * Must run after interstitialDialog exists; the callbacks read the showPos field when they
     * fire, so they report the position of the latest show.
     */
    private void bindDisplayListeners()
    {
        interstitialDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {

                if(listener != null)
                {
                    listener.onShown(showPos);
                }

            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                LogUtil.debug("ads_had", "AppLovin single广告关闭");

                if(listener != null)
                {
                    listener.onHidden(showPos);
                }
            }
        });

        interstitialDialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                reportClick(adId);
            }
        });

        interstitialDialog.setAdVideoPlaybackListener(new AppLovinAdVideoPlaybackListener() {
            @Override
            public void videoPlaybackBegan(AppLovinAd appLovinAd) {
            }

            @Override
            public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
            }
        });
    }

    @Override
    public void reload(Context context) {
        // The old ad and dialog are dropped first; status keeps its old value until a load
        // callback sets it, so an old status 1 now leads show to onLoading because appLovinAd is
        // null.
        this.appLovinAd = null;
        this.interstitialDialog = null;
        loadSingleAd(context);
    }

    @Override
    public void setListener(InterstitialAdManager.IIntersitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean show(int pos) {
        this.showPos = pos;
        // Status 2 reports a failure for this pos, status 1 with ad and dialog renders, and every
        // other case, status 0 included, reports loading.
        if(status == 2)
        {
            if(listener != null)
            {
                listener.onLoadFailed(pos);
            }
            return false;
        }
        else if(status == 1 && appLovinAd != null && interstitialDialog != null)
        {
            bindDisplayListeners();
            reportShow(adId);
            interstitialDialog.showAndRender(appLovinAd);
            return true;
        }
        else
        {

            if(listener != null)
            {
                listener.onLoading(pos);
            }
            return false;
        }
    }

    @Override
    public void loadAd(Context context, String posId) {
        // adId is stored before loading because the request and failure reports read it.
        adId = posId;
        loadSingleAd(context);
    }

    @Override
    public void release() {
        super.release();
    }
}
