package vchat.common.ad.had;

import android.content.Context;

import com.kevin.core.app.AppManager;
import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import vchat.common.ad.AdManager;
import vchat.common.ad.interstitial.InterstitialAdManager;
import vchat.common.ad.reward.RewardAdManager;
import vchat.common.analytics.Analytics;
import vchat.common.entity.AdItem;
import vchat.common.entity.Ads;

/**
 * Entry for reward-video and interstitial requests by ad position. The two pools hold the reward
 * and interstitial items of all enabled positions; a request is served only while its position is
 * enabled and no other reward or interstitial ad is on screen.
 */
public class HellowAdManager {

    /**
     * Eager singleton shared by all callers.
     */
    private static final HellowAdManager instance = new HellowAdManager();

    /**
     * Volatile so that a request on any thread sees the latest value set by the show callbacks.
     */
    private volatile boolean adShowing = false;
    private volatile boolean interstitialShowing = false;

    public static HellowAdManager getInstance() {
        return instance;
    }

    /** Fills the pools from the ad positions the server sent (AdManager, on arrival). */
    public void setupPools(List<Ads> list) {
        ArrayList<AdItem> rewardItems = new ArrayList<>();
        ArrayList<AdItem> interstitialItems = new ArrayList<>();
        for (Ads ads : list) {
            // Disabled positions and positions without a load list add nothing to either pool.
            if (!ads.isEnable() || ads.getAd_load_list() == null) {
                continue;
            }
            for (AdItem item : ads.getAd_load_list()) {
                if ("reward".equals(item.getType())) {
                    // An ad unit named by several positions enters its pool once, and the first
                    // position's item is kept.
                    addOnce(rewardItems, item);
                } else if ("interstitial".equals(item.getType())) {
                    addOnce(interstitialItems, item);
                }
            }
        }
        LogUtil.info("ads_had", "pools: " + rewardItems.size() + " reward, " + interstitialItems.size() + " interstitial");
        // The front activity is preferred for loading, and the application context is used when
        // there is none.
        Context context = AppManager.getInstance().getCurrentActivity() != null
                ? AppManager.getInstance().getCurrentActivity() : KlCore.getContext();
        // Each pool is replaced as a whole and then refilled from the new items.
        RewardAdManager.getInstance().setAdItems(rewardItems);
        RewardAdManager.getInstance().fillAds(context);
        InterstitialAdManager.getInstance().setAdItems(interstitialItems);
        InterstitialAdManager.getInstance().fillCache(context);
    }

    /**
     * Deduplicates by ad id; an item with a null id is never matched and is always added.
     */
    private static void addOnce(ArrayList<AdItem> items, AdItem item) {
        for (AdItem added : items) {
            if (added.getAd_id() != null && added.getAd_id().equals(item.getAd_id())) {
                return;
            }
        }
        items.add(item);
    }

    /**
     * Shows a reward video for position. True: shown at once. False: the callback says what
     * follows (onFailed when the position is off or an ad is on screen; onTimeout when nothing is
     * loading; onPrepared, then onLoaded or onTimeout, while one loads).
     */
    public boolean loadRewardAd(Context context, int position, RewardAdManager.IRewardAd callback) {
        Ads ads = AdManager.getInstance().getAds(position);
        // Only one reward or interstitial ad can be on screen at a time, whichever kind is asked
        // for.
        if (ads == null || !ads.isEnable() || adShowing || interstitialShowing) {
            LogUtil.info("ads_had", "reward position " + position + " not served");
            if (callback != null) {
                callback.onFailed(position);
            }
            return false;
        }
        Analytics.getInstance().reportAdRequest(position, "", "reward");
        // A timeout of 0 or less keeps whatever timeout the manager already had, possibly one set
        // for an earlier position.
        if (ads.getAd_load_timeout() > 0) {
            RewardAdManager.getInstance().setTimeoutSeconds(ads.getAd_load_timeout());
        }
        return RewardAdManager.getInstance().prepareAndShow(context, position, callback);
    }

    /**
     * Shows an interstitial for position. True: shown at once. False: the listener (may be null)
     * is told onLoadFailed, or onLoading and later onReady or onLoadFailed.
     */
    public boolean showAd(Context context, int position, InterstitialAdManager.IInterstitialListener listener) {
        Ads ads = AdManager.getInstance().getAds(position);
        if (ads == null || !ads.isEnable() || adShowing || interstitialShowing) {
            LogUtil.info("ads_had", "interstitial position " + position + " not served");
            if (listener != null) {
                listener.onLoadFailed(position);
            }
            return false;
        }
        Analytics.getInstance().reportAdRequest(position, "", "interstitial");
        if (ads.getAd_load_timeout() > 0) {
            InterstitialAdManager.getInstance().setTimeoutSeconds(ads.getAd_load_timeout());
        }
        return InterstitialAdManager.getInstance().showAd(context, position, listener);
    }

    /** A reward video is on screen. */
    public void setAdShowing(boolean showing) {
        adShowing = showing;
    }

    /** An interstitial is on screen. */
    public void setInterstitialShowing(boolean showing) {
        interstitialShowing = showing;
    }
}
