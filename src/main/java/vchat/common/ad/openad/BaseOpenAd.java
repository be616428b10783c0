/*
 * Keeps the position config and the ad item for each open-app ad, and decides validity from the
 * load timestamp, the shown and released flags and the position's ad_cache_time. Subclasses start
 * a platform load in loadAsync and route the answer through onPlatformLoaded or onPlatformFailed,
 * which stamp the time or report the failure. loadSync turns that into a blocking call with a
 * timeout, for background threads only.
 */
package vchat.common.ad.openad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kevin.core.utils.LogUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import vchat.common.analytics.Analytics;
import vchat.common.entity.AdItem;
import vchat.common.entity.Ads;

/**
 * State shared by the open-app ads: an ad is usable once loaded, until it is shown once, released,
 * or older than the position's ad_cache_time. loadSync waits on loadAsync.
 */
abstract class BaseOpenAd implements IOpenAd {

    protected final Ads ads;
    protected final AdItem item;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 0 until loaded. */
    private volatile long loadedAt = 0;
    protected volatile boolean shown = false;
    protected volatile boolean released = false;

    BaseOpenAd(Ads ads, AdItem item) {
        this.ads = ads;
        this.item = item;
    }

    @Override
    public String getAdId() {
        return item.getAd_id() == null ? "" : item.getAd_id();
    }

    @Override
    public String getAdType() {
        return item.getType();
    }

    @Override
    public AdItem getAdItem() {
        return item;
    }

    @Override
    public boolean isAdInvalidated() {
        // Being released, already shown or never loaded invalidates the ad whatever its age.
        if (released || shown || loadedAt == 0) {
            return true;
        }
        int cacheSeconds = ads.getAd_cache_time();
        // A cache time of 0 or less never expires; for example, with 3600 seconds an ad loaded
        // more than an hour ago is stale. The 1000L factor keeps the product in long.
        return cacheSeconds > 0 && System.currentTimeMillis() - loadedAt > cacheSeconds * 1000L;
    }

    @Override
    public void release() {
        released = true;
    }

    @Override
    public boolean loadSync(Context context) {
        // The latch wait below would freeze the main thread for up to the whole timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("loadSync blocks; call it off the main thread");
        }
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand back its result; countDown before
        // await orders that write before the read.
        final boolean[] loaded = new boolean[1];
        loadAsync(context, new ILoadCallback() {
            @Override
            public void onLoaded() {
                loaded[0] = true;
                latch.countDown();
            }

            @Override
            public void onFailed() {
                latch.countDown();
            }
        });
        // Falls back to 30 seconds when the position sets no positive timeout.
        int timeout = ads.getAd_load_timeout() > 0 ? ads.getAd_load_timeout() : 30;
        try {
            // After a timeout the load may still answer later; its callback then counts down a
            // latch that nobody waits on.
            if (!latch.await(timeout, TimeUnit.SECONDS)) {
                LogUtil.info("dev_openad", "open ad " + getAdId() + " timed out after " + timeout + "s");
                Analytics.getInstance().reportAdLoadTimeout(ads.getId(), getAdId(), "open");
                return false;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and treats the load as failed.
            Thread.currentThread().interrupt();
            return false;
        }
        return loaded[0];
    }

    protected void reportRequest() {
        Analytics.getInstance().reportAdPlatformRequest(ads.getId(), getAdId(), "open");
    }

    /** The platform answered with an ad. */
    protected void onPlatformLoaded(ILoadCallback callback) {
        if (released) {
            // A load that finishes after release is turned into a failure, so loadedAt stays 0 and
            // the ad stays invalid.
            onPlatformFailed(callback, -1, "released while loading");
            return;
        }
        loadedAt = System.currentTimeMillis();
        callback.onLoaded();
    }

    protected void onPlatformFailed(ILoadCallback callback, int code, String message) {
        LogUtil.info("dev_openad", "open ad " + getAdId() + " failed: " + code + " " + message);
        Analytics.getInstance().reportAdPlatformRequestFail(ads.getId(), getAdId(), code, message, "open");
        callback.onFailed();
    }

    /** The ad is on screen. */
    protected void onDisplayed() {
        Analytics.getInstance().reportAdImpression(ads.getId(), getAdId(), "open");
    }
}
