/*
 * Shows a dimmed card with today's reward-video progress and a button that asks for one video at
 * the given position. The gift position is served through RewardAdHandle and every other position
 * through HellowAdManager. The screen closes as soon as a video is on screen, either at once when
 * the request returns true or when the callback reports it loaded. A close that granted the reward
 * claims it for the same position, passing on the tid the callback carries.
 */
package vchat.common.ad;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.kevin.core.app.KlCore;
import com.kevin.core.utils.DensityUtil;

import vchat.common.R;
import vchat.common.ad.had.HellowAdManager;
import vchat.common.ad.reward.RewardAdHandle;
import vchat.common.ad.reward.RewardAdManager;
import vchat.common.base.view.BaseFullTranslucentActivity;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.widget.AdGetFreeView;
import vchat.common.widget.CommonToast;

/**
 * Offers the next free-diamond reward video of the day: how many of today's videos were watched
 * (reward_step_current of reward_step_total) and a button that plays one at ad_position. A watched
 * video's reward is claimed, which shows what was granted.
 */
public class RewardStepActivity extends BaseFullTranslucentActivity<ForegroundPresenter> {

    private AdGetFreeView freeView;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int current = getIntent().getIntExtra("reward_step_current", 0);
        int total = getIntent().getIntExtra("reward_step_total", 0);
        // Without the extra, the gift position is used, which also chooses the RewardAdHandle path
        // in requestAd.
        position = getIntent().getIntExtra("ad_position", RewardAdHandle.POSITION_GIFT);
        setContentView(buildContent(current, total));
        freeView.setOnClickListener(v -> requestAd());
        // Starts filling the reward cache as soon as the screen opens, so a later tap may find a
        // video ready and play it at once.
        RewardAdManager.getInstance().fillAds(this);
    }

    private FrameLayout buildContent(int current, int total) {
        int pad = DensityUtil.dip2px(this, 20f);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x99000000);
        // Tapping the dimmed backdrop outside the card closes the screen.
        root.setOnClickListener(v -> finish());
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackgroundColor(0xFFFFFFFF);
        card.setPadding(pad, pad / 2, pad, pad);
        // Clickable so taps inside the card are consumed here and do not fall through to the
        // backdrop's close listener.
        card.setClickable(true);
        AppCompatImageView close = new AppCompatImageView(this);
        close.setImageResource(R.drawable.common_icon_close);
        close.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                DensityUtil.dip2px(this, 24f), DensityUtil.dip2px(this, 24f));
        closeParams.gravity = Gravity.END;
        card.addView(close, closeParams);
        TextView title = new TextView(this);
        title.setText(R.string.ad_reward_step_title);
        title.setTextSize(17);
        title.setTextColor(0xFF212121);
        title.setGravity(Gravity.CENTER);
        card.addView(title);
        TextView step = new TextView(this);
        step.setText(getString(R.string.ad_reward_step_progress, current, total));
        step.setPadding(0, pad / 2, 0, pad / 4);
        card.addView(step);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Floored at 1 so that a total of 0 (missing extra) still gives a positive max; for
        // example, current 2 and total 5 fills two fifths of the bar.
        progress.setMax(Math.max(total, 1));
        progress.setProgress(current);
        card.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        freeView = new AdGetFreeView(this);
        freeView.setTitle(getString(R.string.ad_reward_step_watch));
        // The button shows the videos left, for example 5 total minus 2 watched gives 3.
        freeView.setLeftCount(total - current);
        LinearLayout.LayoutParams freeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        freeParams.topMargin = pad;
        card.addView(freeView, freeParams);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                DensityUtil.dip2px(this, 300f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(card, cardParams);
        return root;
    }

    /** Plays the video now when one is ready (and closes), else waits here while one loads. */
    private void requestAd() {
        // Both request paths share this callback; each UI touch checks isFinishing because answers
        // may arrive after the screen has closed.
        RewardAdManager.IRewardAd callback = new RewardAdManager.IRewardAd() {
            @Override
            public void onPrepared(int from) {
                if (!isFinishing()) {
                    freeView.showLoading();
                }
            }

            @Override
            public void onTimeout(int from) {
                if (!isFinishing()) {
                    freeView.hideLoading();
                }
                // The toast text comes from the app context, so it can still show after this
                // activity finished.
                CommonToast.show(KlCore.getContext().getString(R.string.video_flied));
            }

            @Override
            public void onLoaded(int from) {
                if (!isFinishing()) {
                    freeView.hideLoading();
                    // Plays the loaded video for this position, then closes this screen; the claim
                    // in onClosed still uses this activity as its context.
                    RewardAdManager.getInstance().showAd(RewardStepActivity.this, position);
                    finish();
                }
            }

            @Override
            public void onClosed(boolean isReward, String tid, int from) {
                // Only a close that granted the reward claims it; a skipped video claims nothing.
                if (isReward) {
                    RewardAdHandle.getInstance().claimReward(RewardStepActivity.this, position, tid);
                }
            }

            @Override
            public void onFailed(int from) {
                if (!isFinishing()) {
                    freeView.hideLoading();
                }
                CommonToast.show(KlCore.getContext().getString(R.string.video_flied));
            }
        };
        // On the non-gift path, HellowAdManager answers onFailed at once when the position is off
        // or another ad is on screen.
        boolean shown = position == RewardAdHandle.POSITION_GIFT
                ? RewardAdHandle.getInstance().requestRewardAd(this, callback)
                : HellowAdManager.getInstance().loadRewardAd(this, position, callback);
        // True means the video is already playing, so this screen closes; false keeps it open so
        // the callback can show loading or a toast.
        if (shown) {
            finish();
        }
    }
}
