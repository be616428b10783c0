package vchat.common.ad.interstitial;

import android.content.Context;
import android.text.TextUtils;

/**
 * An interstitial of a platform whose SDK is not part of this build (AdMob, Audience Network): the
 * platform fills every request that names an ad unit, on the main thread, and the shown ad is not
 * drawn; it is reported shown and then hidden.
 */
abstract class PlatformStandInInterstitialAd extends BaseInterstitialAd {

    /** What the platform calls the ad's id, for the failure message. */
    private final String idName;

    PlatformStandInInterstitialAd(String idName) {
        this.idName = idName;
    }

    @Override
    public void loadAd(Context context, String posId) {
        adId = posId;
        request();
    }

    @Override
    public void reload(Context context) {
        request();
    }

    private void request() {
        status = 0;
        reportRequest(adId);
        // Posted, so onLoaded or onLoadFailed always comes on the main thread after loadAd or
        // reload has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                // A null or empty ad unit fails with code 1; any other id always loads.
                if (TextUtils.isEmpty(adId)) {
                    reportLoadFailed(adId, 1, "invalid " + idName);
                    status = 2;
                    if (listener != null) {
                        listener.onLoadFailed(showPos);
                    }
                } else {
                    status = 1;
                    if (listener != null) {
                        listener.onLoaded(showPos);
                    }
                }
            }
        });
    }

    @Override
    public boolean show(int pos) {
        showPos = pos;
        // A failed unit answers onLoadFailed until it is reloaded.
        if (status == 2) {
            if (listener != null) {
                listener.onLoadFailed(pos);
            }
            return false;
        } else if (status != 1) {
            if (listener != null) {
                listener.onLoading(pos);
            }
            return false;
        }
        // An ad is shown once; the reload after it is hidden makes the unit ready again.
        status = 0;
        reportShow(adId);
        // Both posts run in order on the main looper, so onShown comes before onHidden, and both
        // come after show has returned true.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onShown(pos);
                }
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onHidden(pos);
                }
            }
        });
        return true;
    }
}
