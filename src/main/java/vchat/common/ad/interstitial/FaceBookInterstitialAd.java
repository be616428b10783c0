package vchat.common.ad.interstitial;

import android.content.Context;
import android.text.TextUtils;

/**
 * Facebook Audience Network interstitial (platform 1). The Audience Network SDK is not part of
 * this build: the platform fills every request that names a placement, on the main thread, and
 * the shown ad is not drawn; it is reported shown and then hidden.
 */
public class FaceBookInterstitialAd extends BaseInterstitialAd {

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
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (TextUtils.isEmpty(adId)) {
                    reportLoadFailed(adId, 1, "invalid placement id");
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
