package vchat.common.ad.reward;

import android.content.Context;

/**
 * One reward-video ad unit of RewardAdManager's pool. Status: 0 loading (or shown and waiting for
 * its next load), 1 ready to show, 2 failed or released.
 */
public interface IFaceRewardAd {

    /**
     * Changed by platform callbacks, so two reads may differ.
     */
    int getStatus();

    /** Keeps the ad unit and starts its first load. */
    void setup(Context context, String adId, String placementId);

    void setListener(BaseRewardAd.IFaceRewardAdListener listener);

    /** Loads the next ad of the unit. */
    void load(Context context);

    /**
     * Shows the ready ad for position. Returns false when there is none; otherwise the listener
     * is told opened and then closed (with the reward), under position.
     */
    boolean show(Context context, int position);

    /**
     * In BaseRewardAd this sets status 2, and later loads and callbacks do nothing.
     */
    void release();
}
