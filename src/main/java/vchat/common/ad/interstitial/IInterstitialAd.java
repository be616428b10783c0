package vchat.common.ad.interstitial;

import android.content.Context;

/**
 * One interstitial ad unit of InterstitialAdManager's pool. Status: 0 loading, 1 loaded,
 * 2 failed or released.
 */
public interface IInterstitialAd {

    /**
     * Read by the pool to pick a unit that is ready to show or needs a reload.
     */
    int getStatus();

    /** Keeps the ad unit adId and loads its first ad. */
    void loadAd(Context context, String adId);

    /** Loads the next ad of the unit, after one was shown. */
    void reload(Context context);

    /**
     * Replaces any earlier listener; with null, no calls are made.
     */
    void setListener(InterstitialAdManager.IIntersitialAdListener listener);

    /**
     * Shows the loaded ad for position pos and returns true; the listener is then told shown and
     * hidden. Otherwise returns false and tells onLoadFailed (failed) or onLoading (not loaded yet).
     */
    boolean show(int pos);

    /**
     * Ends the unit for good: status stays 2 and no listener is called afterwards.
     */
    void release();
}
