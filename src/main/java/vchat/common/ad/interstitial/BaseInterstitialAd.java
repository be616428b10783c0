/*
 * Holds the load status, listener, last show position and unit id that each interstitial subclass
 * updates. Its analytics helpers tag every report with showPos and the unit id. release marks the
 * unit failed and drops the listener; subclasses check released to ignore late platform answers.
 */
package vchat.common.ad.interstitial;

import android.os.Handler;
import android.os.Looper;

import vchat.common.analytics.Analytics;

/**
 * State and reporting shared by the interstitial ads. Callbacks carry showPos, the position of the
 * last show (-1 before the first).
 */
public abstract class BaseInterstitialAd implements IInterstitialAd {

    /**
     * Main-thread handler for subclasses that post their callbacks.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    //状态：0加载中，1加载完成，2加载失败
    protected volatile int status = 0;
    protected InterstitialAdManager.IIntersitialAdListener listener;
    protected int showPos = -1;
    protected String adId = "";
    protected volatile boolean released = false;

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setListener(InterstitialAdManager.IIntersitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        released = true;
        // Status 2 makes a later show report failure instead of trying to display.
        status = 2;
        listener = null;
    }

    protected void reportRequest(String adId) {
        Analytics.getInstance().reportAdPlatformRequest(showPos, key(adId), "interstitial");
    }

    protected void reportLoadFailed(String adId, int code, String message) {
        Analytics.getInstance().reportAdPlatformRequestFail(showPos, key(adId), code, message, "interstitial");
    }

    protected void reportShow(String adId) {
        Analytics.getInstance().reportAdImpression(showPos, key(adId), "interstitial");
    }

    protected void reportClick(String adId) {
        Analytics.getInstance().reportAdClick(showPos, key(adId), "interstitial");
    }

    private static String key(String adId) {
        // A null unit id is reported as an empty string.
        return adId == null ? "" : adId;
    }
}
