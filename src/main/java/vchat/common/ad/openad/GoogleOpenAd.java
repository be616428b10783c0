package vchat.common.ad.openad;

import android.content.Context;
import android.text.TextUtils;

import vchat.common.entity.AdItem;
import vchat.common.entity.Ads;

/**
 * AdMob app-open ad (platform 2). The AdMob SDK is not part of this build: the platform fills
 * every request that names an ad unit, on the main thread, and the shown ad is not drawn; it is
 * reported displayed and then closed.
 */
public class GoogleOpenAd extends BaseOpenAd {

    public GoogleOpenAd(Context context, Ads ads, AdItem item) {
        super(ads, item);
    }

    @Override
    public void loadAsync(Context context, final ILoadCallback callback) {
        reportRequest();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(item.getAd_id())) {
                    onPlatformFailed(callback, 1, "invalid ad unit id");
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
