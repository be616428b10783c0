/*
 * Sets up the splash screen and hands the timing to LaunchPresenter, which answers through the
 * LaunchContract.View callbacks below. initView finds the countdown label and the ad container,
 * then asks the presenter to prepare the launch with a named video file and to load an open-app
 * ad. The presenter then reports countdown ticks, the native ad view, the ad's close and the end
 * of the launch. showSplash is the single exit: it routes once, stops the countdown and finishes
 * the activity.
 */
package vchat.faceme.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;

import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.faceme.R;
import vchat.faceme.contract.LaunchContract;
import vchat.faceme.presenter.LaunchPresenter;

/**
 * Splash screen: shows the open-app ad when LaunchPresenter allows one, then opens the home screen
 * for a logged-in user and the login screen otherwise.
 */
@Route(path = "/app/launch")
public class LaunchActivity extends ForegroundActivity<LaunchPresenter> implements LaunchContract.View {

    private TextView countdownView;
    private FrameLayout adContainer;
    /**
     * showSplash can be reached more than once, so this flag lets only its first call navigate and
     * finish.
     */
    private boolean routed;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launch;
    }

    @Override
    protected LaunchPresenter createPresenter() {
        return new LaunchPresenter();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // Both views are found before the presenter is started, because its callbacks write to
        // them.
        countdownView = findViewById(R.id.launch_countdown);
        adContainer = findViewById(R.id.launch_ad_container);
        presenter.prepareLaunch("new_login.mp4");
        presenter.fetchOpenAd();
    }

    @Override
    public void showSplash() {
        if (routed) {
            return;
        }
        routed = true;
        // Stops further ticks from reaching an activity that is about to finish.
        presenter.cancelCountDown();
        // Login is checked at the moment of routing, not when the screen opened.
        ARouter.getInstance().build(UserManager.getInstance().isLoggedIn() ? "/app/home" : "/account/login").navigation(this);
        finish();
    }

    @Override
    public void onCountdownTick(int seconds) {
        // LaunchPresenter also calls this and onAdClosed from its loading thread
        runOnUiThread(() -> {
            countdownView.setVisibility(View.VISIBLE);
            countdownView.setText(getString(R.string.launch_skip, seconds));
        });
    }

    @Override
    public void onLaunchFinished() {
        // Touches the view directly, so this callback must arrive on the main thread.
        countdownView.setVisibility(View.GONE);
    }

    @Override
    public void onAdClosed() {
        runOnUiThread(() -> adContainer.removeAllViews());
    }

    @Override
    public void onGetNativeAdView(View adView) {
        // Clearing first makes a second ad replace the first instead of stacking under it.
        adContainer.removeAllViews();
        adContainer.addView(adView);
    }
}
