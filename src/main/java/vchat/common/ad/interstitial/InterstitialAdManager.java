/*
 * Singleton that keeps a small cache of interstitial ads loaded from an ordered AdItem list and
 * shows one when the app asks for a position. setAdItems supplies the list; fillCache fills up to
 * maxCacheCount slots through refillAd, which builds a platform-specific ad, adds it to cachedAds
 * and loads it with callbacks that refill on failure and reload after close. nextLoadIndex walks
 * the list so each refill tries the next item not already cached. showAd shows a ready ad, starts
 * a timeout while one is loading, or reports failure and refills. listener and currentPos hold the
 * one waiting caller and are cleared on close, timeout or releaseAll.
 */
package vchat.common.ad.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.kevin.core.app.AppManager;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

import vchat.common.ad.AdInfo;
import vchat.common.ad.had.HellowAdManager;
import vchat.common.analytics.Analytics;
import vchat.common.entity.AdItem;

public class InterstitialAdManager {

    /**
     * fillCache does nothing while this is null.
     */
    ArrayList<AdItem> adItems = null;
    Subscriber countDownSubscriber;

    List<AdInfo<IInterstitialAd>> cachedAds = new ArrayList<>();
    /**
     * Where nextLoadItem resumes in adItems; reset to 0 by releaseAll and by a showAd that finds
     * nothing loaded or loading.
     */
    int nextLoadIndex = 0;
    IInterstitialListener listener;
    /**
     * Position the caller is waiting on, -1 when none; the per-ad callbacks forward onLoading,
     * onLoaded and onHidden only when their pos matches.
     */
    int currentPos = -1;
    int timeoutSeconds = 30;
    int maxCacheCount = 2;

    //状态：0加载中，1加载完成，2加载失败
    private boolean hasAvailableAd() {
        // True if any cached ad is loaded (1) or loading (0); entries with no ad or with status 2
        // do not count.
        if (cachedAds != null && cachedAds.size() > 0) {
            for (AdInfo<IInterstitialAd> adInfo : cachedAds) {
                if (adInfo.getAd() == null) {
                    continue;
                }
                if (adInfo.getAd().getStatus() == 1) {
                    return true;
                } else if (adInfo.getAd().getStatus() == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private Context resetContext(Context context) {
        // A finishing Activity is swapped for the current foreground activity when there is one;
        // any other context passes through.
        if (context != null && context instanceof Activity) {
            if (((Activity) context).isFinishing() && AppManager.getInstance().getCurrentActivity() != null) {
                context = AppManager.getInstance().getCurrentActivity();
                LogUtil.warn("ads_openad", "reset activity :" + context);
            }
        }
        return context;
    }

    private IInterstitialAd createAdInstance(AdItem adItem) {
        // Platform codes 1, 2, 4 and 5 each map to an ad class; any other code gives null, which
        // loadAd treats as a failure and refills.
        if (adItem.getPlatform() == 1) {
            return new FaceBookInterstitialAd();
        } else if (adItem.getPlatform() == 2) {
            return new GoogleInterstitialAd();
        } else if (adItem.getPlatform() == 4) {//applovin聚合
            return new ALInterstitialAd();
        } else if (adItem.getPlatform() == 5) {//applovin单Slot
            return new ALSingleInterstitialAd();
        }

        return null;
    }

    public static InterstitialAdManager getInstance() {
        return HOLDER.instance;
    }

    /**
     * The holder class defers creating the instance until getInstance first runs, and JVM class
     * initialization creates it once.
     */
    private static final class HOLDER {
        public static final InterstitialAdManager instance = new InterstitialAdManager();
    }


    private void startCountDown() {
        // Cancelling any earlier countdown first keeps one timeout pending at a time.
        cancelCountDown();
        countDownSubscriber = RxTools.countDown(timeoutSeconds, new RxTools.IRxCountDown() {
            @Override
            public void onStart() {

            }

            @Override
            public void onTick(int seconds) {

            }

            @Override
            public void onError() {

            }

            // Runs when no onLoaded for the waiting position cancelled the countdown; the caller
            // gets onLoadFailed and is then forgotten, so a later onLoaded no longer reaches it.
            @Override
            public void onComplete() {
                LogUtil.info("ads_had", "广告位" + currentPos + "显示超时了");
                if (listener != null) {
                    listener.onLoadFailed(currentPos);
                }
                Analytics.getInstance().reportAdLoadTimeout(currentPos,"","interstitial");
                listener = null;
                currentPos = -1;
            }
        });
    }

    private void cancelCountDown() {
        if (countDownSubscriber != null) {
            countDownSubscriber.unsubscribe();
        }
    }

    public Pair<AdInfo, Boolean> getLoadState() {//first=AdInfo是否可以显示，second=Boolean是否在加载中
        // Returns at the first loaded ad with second false; otherwise first is null and second
        // says whether any ad is loading. Statuses [2, 0, 1] return the third ad; [2, 0] return
        // (null, true).
        AdInfo result = null;
        boolean isLoading = false;
        if (cachedAds != null && cachedAds.size() > 0) {
            for (AdInfo<IInterstitialAd> adInfo : cachedAds) {
                if (adInfo.getAd() == null) {
                    continue;
                }
                int state = adInfo.getAd().getStatus();

                if (state == 1) {
                    result = adInfo;
                    return new Pair<>(result, false);
                } else if (state == 0) {
                    isLoading = true;
                }
            }
        }


        return new Pair<>(result, isLoading);
    }

    public AdItem nextLoadItem() {
        LogUtil.info("ads_had", "NextLoadItem：" + nextLoadIndex + " 广告条数：" + adItems.size());
        // Past the end it returns null; the index does not wrap here.
        if (nextLoadIndex > adItems.size() - 1) {
            return null;
        }

        for (int i = nextLoadIndex; i < adItems.size(); i++) {
            AdItem adItem = adItems.get(i);
            boolean isCached = false;
            // An item is skipped when any cached entry has the same ad id string.
            for (AdInfo<IInterstitialAd> adInfo : cachedAds) {
                if (adInfo.getAdId().equals(adItem.getAd_id())) {
                    isCached = true;
                }
            }

            if (!isCached) {
                // With 3 items, index 0 and item 0 cached, item 1 is returned and the index
                // becomes 2.
                nextLoadIndex = (i + 1);
                return adItem;
            }
        }

        return null;
    }

    public void loadAd(Context context, AdInfo<IInterstitialAd> ad) {
        IInterstitialAd adHandler = ad.getAd();
        if (adHandler != null) {
            LogUtil.debug("ads_had", "去加载插屏广告： pos:" + ad.getAdId());
            adHandler.loadAd(resetContext(context), ad.getAdId());
            // Each ad gets its own callback object holding this context and entry, so a failure
            // refills exactly that cache entry.
            adHandler.setListener(new IIntersitialAdListener() {
                @Override
                public void onLoading(int pos) {
                    if (listener != null && currentPos == pos) {
                        listener.onLoading(pos);
                    }
                }

                @Override
                public void onLoadFailed(int pos) {
                    LogUtil.debug("ads_had", "插屏广告加载失败了：" + pos + " current pos:" + currentPos);
                    // A failure at any position releases and removes this entry and loads the next
                    // uncached item in its place; the waiting caller is not told here.
                    refillAd(resetContext(context), ad);
                }

                @Override
                public void onLoaded(int pos) {
                    if (listener != null && currentPos == pos) {
                        // A load finishing for the waiting position cancels the timeout before
                        // reporting ready.
                        cancelCountDown();
                        listener.onReady(pos);
                    }
                }

                @Override
                public void onShown(int pos) {
                    HellowAdManager.getInstance().setInterstitialShowing(true);
                }

                @Override
                public void onHidden(int pos) {
                    LogUtil.debug("ads_had", "关闭插屏广告：" + pos + " current pos:" + currentPos);
                    HellowAdManager.getInstance().setInterstitialShowing(false);
                    // The waiting caller is notified and cleared only for its own position, while
                    // the showing flag is cleared for all; afterwards the same handler reloads to
                    // refill its slot.
                    if (listener != null && currentPos == pos) {
                        listener.onClosed(pos);
                        listener = null;
                        currentPos = -1;
                    }

                    //关闭后重新加载一条广告
                    adHandler.reload(resetContext(context));
                }
            });

        } else {
            LogUtil.debug("ads_had", "没有handler，失败了");
            refillAd(resetContext(context), ad);
        }
    }

    /**
     * With null only a new entry is added; the new entry joins cachedAds before loading, so a
     * nested refill from a quick failure sees it as cached.
     */
    public void refillAd(Context context, AdInfo<IInterstitialAd> ad) {
        if (ad != null) {
            if (ad.getAd() != null) {
                ad.getAd().release();
            }
            cachedAds.remove(ad);
        }


        AdItem item = nextLoadItem();
        if (item != null) {
            AdInfo<IInterstitialAd> newAd = new AdInfo<>();
            newAd.setAd(createAdInstance(item));
            newAd.setAdId(item.getAd_id());
            cachedAds.add(newAd);
            loadAd(context, newAd);
        }

    }

    public void fillCache(Context context) {

        // With nothing loaded or loading, every entry is released, the index reset and the waiting
        // listener cleared, so filling restarts from the first item.
        if (!hasAvailableAd()) {
            LogUtil.info("ads_had", "没有可以显示的广告，先release，缓存数量是:" + cachedAds.size());
            releaseAll();
        }

        if (adItems != null) {
            // A slot is kept unless its ad has status 2; failed slots are refilled and slots past
            // the cache size get new entries.
            for (int i = 0; i < maxCacheCount; i++) {
                if (cachedAds.size() > i) {
                    AdInfo<IInterstitialAd> ad = cachedAds.get(i);
                    if (ad != null && ad.getAd().getStatus() != 2) {
                        continue;
                    }
                    refillAd(context, ad);
                } else {
                    refillAd(context, null);
                }
            }
        }
    }


    public void releaseAll() {
        for (AdInfo<IInterstitialAd> ad : cachedAds) {
            if (ad == null || ad.getAd() == null) {
                continue;
            }
            ad.getAd().release();
        }
        cachedAds.clear();
        nextLoadIndex = 0;
        listener = null;
    }

    public void setAdItems(ArrayList<AdItem> ads) {
        this.adItems = ads;
    }

    public void setListener(IInterstitialListener iListener) {
        this.listener = iListener;
    }

    public void setTimeoutSeconds(int s) {
        this.timeoutSeconds = s;
    }

    public void setMaxCacheCount(int count) {
        this.maxCacheCount = count;
        // Zero or negative counts fall back to 2.
        if (count <= 0) {
            this.maxCacheCount = 2;
        }
    }

    /**
     * Shows the first loaded ad without touching listener or currentPos; false when none is
     * loaded.
     */
    public boolean showReadyAd(int pos) {
        Pair<AdInfo, Boolean> stat = getLoadState();
        AdInfo adInfo = stat.first;
        if (adInfo != null && adInfo.getAd() != null) {
            return ((IInterstitialAd) adInfo.getAd()).show(pos);
        }
        return false;
    }

    public boolean showAd(Context context, int pos, IInterstitialListener listener) {
        LogUtil.info("ads_had", "准备显示" + pos + " 号广告");
        // The caller and position are stored first so the per-ad callbacks and the countdown
        // report to this caller.
        this.listener = listener;
        this.currentPos = pos;
        Pair<AdInfo, Boolean> stat = getLoadState();
        AdInfo adInfo = stat.first;
        if (adInfo != null) {
            LogUtil.info("ads_had", "显示了");
            return ((IInterstitialAd) adInfo.getAd()).show(pos);
        } else if (!stat.second) {
            LogUtil.info("ads_had", "失败了，去找下一个加载");
            nextLoadIndex = 0;
            Analytics.getInstance().reportAdRequestFail(pos,"",-2,"load failed","interstitial");
            if (this.listener != null) {
                this.listener.onLoadFailed(pos);
            }
            // Runs after onLoadFailed; with nothing available fillCache calls releaseAll, which
            // clears this listener, so the refill serves later calls.
            fillCache(context);
        } else if (stat.second == true) {
            LogUtil.info("ads_had", "加载中，倒计时开始");
            if (this.listener != null) {
                this.listener.onLoading(pos);
            }
            // This branch still returns false; the result comes through onReady, or through
            // onLoadFailed after timeoutSeconds.
            startCountDown();
        }

        return false;
    }

    public interface IIntersitialAdListener {
        void onLoading(int pos);
        void onLoadFailed(int pos);
        void onLoaded(int pos);
        void onShown(int pos);
        void onHidden(int pos);

    }

    public interface IInterstitialListener {
        void onLoading(int pos);
        void onLoadFailed(int pos);
        void onReady(int pos);
        void onClosed(int pos);
    }
}
