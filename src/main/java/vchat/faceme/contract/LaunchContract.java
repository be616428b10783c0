/*
 * Pairs the launch screen's view callbacks (splash, countdown ticks in seconds, launch end, ad
 * closed, a native ad's view) with a presenter base that declares no methods of its own.
 */
package vchat.faceme.contract;

import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

public interface LaunchContract {

    interface View extends ForegroundView {
        void showSplash();

        void onCountdownTick(int seconds);

        void onLaunchFinished();

        void onAdClosed();

        void onGetNativeAdView(android.view.View adView);
    }

    abstract class Presenter extends ForegroundPresenter<View> {
    }
}
