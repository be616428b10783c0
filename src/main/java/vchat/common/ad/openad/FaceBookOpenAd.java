package vchat.common.ad.openad;

import android.content.Context;
import android.text.TextUtils;

import vchat.common.entity.AdItem;
import vchat.common.entity.Ads;

/**
 * Facebook Audience Network interstitial shown at launch (platform 1). The Audience Network SDK
 * is not part of this build: the platform fills every request that names a placement, on the main
 * thread, and the shown ad is not drawn; it is reported displayed and then closed.
 */
public class FaceBookOpenAd extends BaseOpenAd {

    public FaceBookOpenAd(Context context, Ads ads, AdItem item) {
        super(ads, item);
    }

    @Override
    public void loadAsync(Context context, final ILoadCallback callback) {
        reportRequest();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(item.getAd_id())) {
                    onPlatformFailed(callback, 1, "invalid placement id");
                } else {
                    onPlatformLoaded(callback);
                }
            }
        });
    }

    @Override
    public boolean show(Runnable onClosed) {
        if (isAdInvalidated()) {
            return false;
        }
        shown = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onDisplayed();
            }
        });
        mainHandler.post(onClosed);
        return true;
    }
}
