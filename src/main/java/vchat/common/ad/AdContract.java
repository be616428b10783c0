package vchat.common.ad;

import androidx.annotation.NonNull;

import vchat.common.entity.AdItem;
import vchat.common.entity.Ads;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * Banner and native ads placed on a screen by AdPresenter.
 */
public interface AdContract {

    interface View extends ForegroundView {
        /** The ad of ads is ready in adLayout, to be placed on the screen. Main thread. */
        void onAdViewReady(@NonNull AdLayout adLayout, @NonNull Ads ads);

        /** The item of ads whose ad is to be shown was chosen. */
        void onAdItemReady(@NonNull Ads ads, @NonNull AdItem adItem);

        /** The user clicked the ad adId (AdItem.ad_id) of type adType. Screens that react override it. */
        default void showAd(String adId, String adType) {
        }
    }

    /**
     * Adds nothing to ForegroundPresenter; it only binds the presenter to this View.
     */
    abstract class Presenter extends ForegroundPresenter<View> {
    }
}
