package vchat.common.ad.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kevin.core.utils.LogUtil;

import java.util.UUID;

import vchat.common.analytics.Analytics;

/**
 * State and reporting shared by the reward-video ads; subclasses ask their platform for an ad
 * (requestAd) and put it on screen (presentAd). Every callback carries the position of the last
 * show (-1 before the first). A watched video closes with a new transaction id as its info, which
 * the reward claim sends to the server.
 */
public abstract class BaseRewardAd implements IFaceRewardAd {

    public interface IFaceRewardAdListener {
        void onPrepared(int position);

        void onLoadFailed(int position);

        void onLoaded(int position);

        void onClosed(boolean isReward, String info, int position);

        void onOpened(int position);
    }

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected String adId = "";
    protected String placementId;
    /**
     * Values as in IFaceRewardAd. It is read and written from several threads.
     */
    protected volatile int status = 0;
    protected int position = -1;
    protected IFaceRewardAdListener listener;
    protected volatile boolean released = false;
    /**
     * Set between open and close when the video was watched; it decides the reward and id of the
     * close.
     */
    private boolean rewarded = false;

    /** Asks the platform for an ad; answers with onAdLoaded or onAdFailed. */
    protected abstract void requestAd(Context context);

    /**
     * Puts the loaded ad on screen and returns true, then reports onAdOpened, onAdRewarded when the
     * video was watched, and onAdClosed. Returns false when it cannot be shown.
     */
    protected abstract boolean presentAd(Context context);

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setup(Context context, String adId, String placementId) {
        // A null id is kept as empty, so reports and log lines never carry null.
        this.adId = adId == null ? "" : adId;
        this.placementId = placementId;
        load(context);
    }

    @Override
    public void setListener(IFaceRewardAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void load(Context context) {
        // A released unit never loads again.
        if (released) {
            return;
        }
        // Not ready while loading, so show returns false until onAdLoaded.
        status = 0;
        Analytics.getInstance().reportAdPlatformRequest(position, adId, "reward");
        if (listener != null) {
            listener.onPrepared(position);
        }
        requestAd(context);
    }

    @Override
    public boolean show(Context context, int position) {
        // Kept even when the show fails, so later load and fail callbacks carry this position.
        this.position = position;
        if (released || status != 1 || !presentAd(context)) {
            return false;
        }
        // An ad is shown once; the load after its close makes the unit ready again.
        status = 0;
        return true;
    }

    @Override
    public void release() {
        released = true;
        status = 2;
    }

    protected void onAdLoaded() {
        // Answers after release are dropped, so the status stays 2.
        if (released) {
            return;
        }
        status = 1;
        if (listener != null) {
            listener.onLoaded(position);
        }
    }

    protected void onAdFailed(int code, String message) {
        if (released) {
            return;
        }
        LogUtil.debug("dev_had", "reward ad " + adId + " failed: " + code + " " + message);
        status = 2;
        Analytics.getInstance().reportAdPlatformRequestFail(position, adId, code, message, "reward");
        if (listener != null) {
            listener.onLoadFailed(position);
        }
    }

    protected void onAdOpened() {
        // Reset on each opening, so an earlier watched video cannot reward this one.
        rewarded = false;
        Analytics.getInstance().reportAdImpression(position, adId, "reward");
        if (listener != null) {
            listener.onOpened(position);
        }
    }

    protected void onAdRewarded() {
        rewarded = true;
        Analytics.getInstance().reportAdFinish(position, adId, "reward");
    }

    protected void onAdClosed() {
        // A transaction id only for a watched video; an unwatched close carries an empty info.
        String tid = rewarded ? UUID.randomUUID().toString() : "";
        if (listener != null) {
            listener.onClosed(rewarded, tid, position);
        }
    }

    protected void onAdClicked() {
        Analytics.getInstance().reportAdClick(position, adId, "reward");
    }
}
