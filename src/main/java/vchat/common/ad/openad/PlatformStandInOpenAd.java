package vchat.common.ad.openad;

import android.content.Context;
import android.text.TextUtils;

import vchat.common.entity.AdItem;
import vchat.common.entity.Ads;

/**
 * An open-app ad of a platform whose SDK is not part of this build (AdMob, Audience Network): the
 * platform fills every request that names an ad unit, on the main thread, and the shown ad is not
 * drawn; it is reported displayed and then closed.
 */
abstract class PlatformStandInOpenAd extends BaseOpenAd {

    /** What the platform calls the ad's id, for the failure message. */
    private final String idName;

    PlatformStandInOpenAd(Ads ads, AdItem item, String idName) {
        super(ads, item);
        this.idName = idName;
    }

    @Override
    public void loadAsync(Context context, final ILoadCallback callback) {
        // The request is reported at once. The answer is posted, so it reaches the callback after
        // loadAsync has returned and never inside it.
        reportRequest();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An empty or null ad id is the only way to fail, and it is reported with code 1.
                if (TextUtils.isEmpty(item.getAd_id())) {
                    onPlatformFailed(callback, 1, "invalid " + idName);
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
        // Marked shown before the posts run, so the ad counts as used at once.
        shown = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onDisplayed();
            }
        });
        // Posted after the display report on the same main-thread queue, so onDisplayed always
        // runs before onClosed.
        mainHandler.post(onClosed);
        return true;
    }
}
