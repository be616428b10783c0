/*
 * Shows a full-screen translucent screen after a reward, driven by intent extras for the video
 * source, the reward shown, whether buttons appear and how many ads remain. With no ads left, it
 * uses the banner layout, asks the presenter for a banner in ad slot 11 and runs a countdown that
 * turns into a lucky-draw button. With ads left, it shows an "again" button that loads another
 * reward ad through HellowAdManager and claims it with the same source. The countdown subscription
 * is kept in a field so that both its completion and onDestroy can unsubscribe it.
 */
package vchat.common.ad;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.kevin.core.app.KlCore;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.LogUtil;

import org.jetbrains.annotations.NotNull;

import rx.Subscriber;

import vchat.common.R;
import vchat.common.ad.had.HellowAdManager;
import vchat.common.ad.reward.RewardAdHandle;
import vchat.common.ad.reward.RewardAdManager;
import vchat.common.analytics.Analytics;
import vchat.common.base.view.BaseFullTranslucentActivity;
import vchat.common.entity.AdItem;
import vchat.common.entity.Ads;
import vchat.common.entity.GotRewardBean;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.LocalH5Provider;
import vchat.common.widget.AdGetFreeView;
import vchat.common.widget.CommonToast;

public class AdGuideActivity extends BaseFullTranslucentActivity<AdPresenter> implements AdContract.View {

    AppCompatImageView closeButton;
    GotRewardBean rewardBean;
    FrameLayout bannerContainer;
    FaceImageView diamondImage;
    AppCompatTextView diamondHint;
    Button countdownButton;
    AdGetFreeView freeView;
    boolean showButton = false;
    int leftAdTimes = 0;
    /**
     * Static, so it is shared by every instance; each onCreate overwrites it from the config
     * before the countdown reads it.
     */
    private static int countDownSeconds;
    /**
     * Kept so onComplete and onDestroy can stop the countdown.
     */
    Subscriber countDownSubscriber;
    /**
     * Source value from the intent; it is passed to loadRewardAd and to claimReward.
     */
    int videoFrom;

    @Nullable
    @Override
    protected AdPresenter createPresenter() {
        return new AdPresenter();
    }

    /**
     * Adds the prepared banner at full width, 260dp high, with 10dp corners; the null check covers
     * a layout without the container id, since findViewById then returns null.
     */
    @Override
    public void onAdViewReady(@NotNull AdLayout adLayout, @NotNull Ads ads) {
        if (bannerContainer != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(this, 260f));
            adLayout.setLayoutParams(layoutParams);
            adLayout.setRadius(DensityUtil.dip2px(this, 10f));
            bannerContainer.addView(adLayout);
        }
    }

    @Override
    public void onAdItemReady(@NotNull Ads ads, @NotNull AdItem adItem) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoFrom = getIntent().getIntExtra("ad_video_from", 0);
        rewardBean = getIntent().getParcelableExtra("got_reward");
        // Defaults: buttons are shown, and a missing ad count counts as zero, which selects the
        // banner layout and the countdown.
        showButton = getIntent().getBooleanExtra("ad_isshow_btn", true);
        leftAdTimes = getIntent().getIntExtra("left_ad_times", 0);
        if (leftAdTimes <= 0) {
            setContentView(R.layout.activity_adguide_withbanner);
        } else {
            setContentView(R.layout.activity_adguide);
        }
        countDownSeconds = ConfigManager.getInstance().getConfig().commonConfig.rewardAdCountDown;
        bannerContainer = findViewById(R.id.bannerad_constainer);
        diamondImage = findViewById(R.id.diamond);
        diamondHint = findViewById(R.id.get_diamnod_hint);
        AppCompatImageView bg = findViewById(R.id.bg);
        closeButton = findViewById(R.id.iv_close);
        freeView = findViewById(R.id.getfree_view);
        countdownButton = findViewById(R.id.countdown_btn);
        // Dereferenced without a null check, so both layouts need a getfree_view.
        freeView.setBg(R.drawable.shape_bg_22cornor_getfree);
        // The reward extra is optional; without it, the image and hint keep their layout defaults.
        if (rewardBean != null) {
            diamondImage.loadUrl(rewardBean.getShow_url());
            diamondHint.setText(rewardBean.getShow_message());
        }
        prepareAd(leftAdTimes <= 0);
        loadBannerAd();
        refreshButtons();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RewardAdManager.getInstance().fillAds(this);
    }

    private void prepareAd(boolean shouldPrepared) {
    }

    /**
     * Runs only when no ads remain, and both config branches need slot 11 enabled and its Ads
     * present; the new-config branch hands the presenter the slot id, the old one the Ads object
     * itself.
     */
    private void loadBannerAd() {
        if (leftAdTimes <= 0) {
            if (ConfigManager.getInstance().getConfig().commonConfig.ad_banner_newconfig_enable) {
                LogUtil.log("kevin_addialog", "banner走的新配置");
                boolean shouldLoad = false;
                Ads ads = null;
                if (AdManager.getInstance().isAdEnabled(11)) {
                    shouldLoad = true;
                    ads = AdManager.getInstance().getAds(11);
                }
                if (shouldLoad && ads != null) {
                    presenter.prepareAd(11);
                }
            } else {
                LogUtil.log("kevin_addialog", "banner走的老配置");
                boolean shouldLoad = false;
                Ads ads = null;
                if (AdManager.getInstance().isAdEnabled(11)) {
                    shouldLoad = true;
                    ads = AdManager.getInstance().getAds(11);
                }
                if (shouldLoad && ads != null) {
                    presenter.prepareAd(ads);
                }
            }
        }
    }

    private void refreshButtons() {
        // With showButton false, both controls become INVISIBLE rather than GONE, so they still
        // take up their layout space.
        if (showButton) {
            startCountdown();
        } else {
            if (countdownButton != null) {
                countdownButton.setVisibility(View.INVISIBLE);
            }
            if (freeView != null) {
                freeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * With no ads left, the button starts at the configured number of seconds, for example 5, and
     * each tick rewrites it with the value that tick reports; on completion it is replaced by the
     * lucky-draw button. Otherwise the "again" button is shown at once and no countdown starts.
     */
    private void startCountdown() {
        if (leftAdTimes <= 0) {
            countdownButton.setVisibility(View.VISIBLE);
            String text = String.format(getString(R.string.placeholder_second), countDownSeconds);
            countdownButton.setText(text);
            freeView.setVisibility(View.INVISIBLE);
            countDownSubscriber = RxTools.countDown(countDownSeconds, new RxTools.IRxCountDown() {
                @Override
                public void onTick(int downTime) {
                    String text = String.format(getString(R.string.placeholder_second), downTime);
                    countdownButton.setText(text);
                }

                @Override
                public void onError() {

                }

                @Override
                public void onComplete() {
                    // Unsubscribes on completion as well, so the later unsubscribe in onDestroy
                    // has no live countdown to stop.
                    if (countDownSubscriber != null) {
                        countDownSubscriber.unsubscribe();
                    }
                    showLuckDrawButton();
                }

                @Override
                public void onStart() {

                }
            });
        } else {
            showAgainButton();
        }

    }

    /**
     * Hides the countdown and turns the free view into a video "again" button with its left count
     * set to 0.
     */
    private void showAgainButton() {
        countdownButton.setVisibility(View.INVISIBLE);
        freeView.setVisibility(View.VISIBLE);
        freeView.setTitleSize(16);
        freeView.setTitle(getString(R.string.again));
        freeView.showVideoIcon(true);
        freeView.setLeftCount(0);
        freeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackClick("204");
                // When loadRewardAd returns true, the screen finishes at once; the isFinishing
                // guards then keep later callbacks from touching the views, while the toasts and
                // the claim still run.
                if(HellowAdManager.getInstance().loadRewardAd(AdGuideActivity.this, videoFrom, new RewardAdManager.IRewardAd() {
                    @Override
                    public void onPrepared(int from) {
                        if(!AdGuideActivity.this.isFinishing()) {
                            freeView.showLoading();
                        }
                    }

                    @Override
                    public void onTimeout(int from) {
                        if(!AdGuideActivity.this.isFinishing()) {
                            freeView.hideLoading();
                        }
                        CommonToast.show(KlCore.getContext().getString(R.string.diamond_coming));
                    }

                    @Override
                    public void onLoaded(int from) {
                        if(!AdGuideActivity.this.isFinishing()) {
                            freeView.hideLoading();
                            // The ad is shown with a fixed source of 10, while the reward claim in
                            // onClosed uses videoFrom.
                            RewardAdManager.getInstance().showAd(AdGuideActivity.this, 10);
                            finish();
                        }
                    }

                    @Override
                    public void onClosed(boolean isOk, String tid, int from) {
                        // The reward is claimed only on a successful close, with the tid from the
                        // ad and the source from the intent.
                        if (isOk) {
                            RewardAdHandle.getInstance().claimReward(AdGuideActivity.this, videoFrom, tid);
                        }

                    }

                    @Override
                    public void onFailed(int from) {
                        if(!AdGuideActivity.this.isFinishing()) {
                            freeView.hideLoading();
                        }
                        // Timeout and failure both show the same toast.
                        CommonToast.show(KlCore.getContext().getString(R.string.diamond_coming));
                    }
                })) {
                    finish();
                }
            }
        });
    }


    /**
     * Reached only when the countdown completes; it restyles the free view as a red lucky-draw
     * button and replaces any earlier click listener.
     */
    private void showLuckDrawButton() {
        countdownButton.setVisibility(View.INVISIBLE);
        if (freeView != null) {
            freeView.setVisibility(View.VISIBLE);
        }
        freeView.setBg(R.drawable.common_shape_bg_red_22);
        freeView.setTitle(getString(R.string.play_luckdraw));
        freeView.setLeftCount(0);
        freeView.showVideoIcon(false);
        freeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackClick("205");
                // Opens the lucky draw with source 101 and closes this screen.
                LocalH5Provider.getInstance().openLuckDraw(AdGuideActivity.this, "", "101");
                AdGuideActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a countdown that is still running, so no tick or completion touches the views
        // after the screen is destroyed.
        if (countDownSubscriber != null) {
            countDownSubscriber.unsubscribe();
        }
    }
}
