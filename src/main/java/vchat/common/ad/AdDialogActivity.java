/*
 * Shows a dialog-style screen that offers recharging plus either a reward-video button or a games
 * or lucky-draw button, depending on how many reward ads remain. On create it takes one count of
 * remaining ads from RewardAdHandle, and refreshButtons uses that count to choose which buttons
 * are visible. The free-view click asks RewardAdHandle for a reward ad, and the listener's
 * callbacks toggle the loading state, show the ad and close the screen. On API 26 it first checks
 * by reflection whether the window is translucent or floating and, if so, clears the fixed
 * orientation before the framework's onCreate runs.
 */
package vchat.common.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.blankj.utilcode.util.SPUtils;
import com.kevin.core.app.KlCore;
import com.kevin.core.utils.DensityUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

import vchat.common.R;
import vchat.common.ad.reward.RewardAdHandle;
import vchat.common.ad.reward.RewardAdManager;
import vchat.common.analytics.Analytics;
import vchat.common.entity.AdItem;
import vchat.common.entity.Ads;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.widget.AdGetFreeView;
import vchat.common.widget.CommonToast;
import vchat.common.widget.DialogBtnView;

public class AdDialogActivity extends ForegroundActivity<AdPresenter> implements AdContract.View {

    AppCompatImageView closeButton;
    DialogBtnView leftButton;
    DialogBtnView rightButton;
    AdGetFreeView freeView;
    /**
     * Count of remaining reward ads, read once in onCreate; refreshButtons branches on this copy,
     * so later changes to the real count are not reflected until the activity is recreated.
     */
    int leftAdTimes = 0;

    /**
     * Reads Activity's private mActivityInfo by reflection and sets its orientation to
     * unspecified; returns true on success and false if any reflection step throws, with the
     * exception only printed.
     */
    private boolean resetScreenOrientation() {
        try {
            //反射找到mActivityInfo修改
            Field mActivityInfo = Activity.class.getDeclaredField("mActivityInfo");
            mActivityInfo.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) mActivityInfo.get(this);
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            // Accessibility is turned back off once the write is done; the change to the
            // ActivityInfo object itself stays.
            mActivityInfo.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads a per-user flag, then sets it to true, so the value read reflects earlier visits only.
     * For example, with leftAdTimes 2, the first visit reads false, so both the free view and the
     * right button are hidden; on a later visit it reads true, so the free view appears showing
     * the count. With leftAdTimes 0, the right button is shown instead.
     */
    private void refreshButtons() {
        long userId = UserManager.getInstance().getUser().userId;
        // The preferences file is named after the user id, so each account keeps its own flag; a
        // missing key reads as false.
        boolean isShowFreeGiftMsg = SPUtils.getInstance(String.valueOf(userId)).getBoolean("KEY_GIFT_MSG_FIRST_SENT");
        SPUtils.getInstance(String.valueOf(userId)).put("KEY_GIFT_MSG_FIRST_SENT", true);
        setupRightButton();
        if (leftAdTimes > 0) {
            // The count is fetched again here rather than taken from leftAdTimes; both come from
            // the same getter.
            int rewardAdTimes = RewardAdHandle.getInstance().getLeftAdTimes();
            if (isShowFreeGiftMsg) {
                freeView.setVisibility(View.VISIBLE);
                freeView.setLeftCount(rewardAdTimes);
            } else {
                freeView.setVisibility(View.GONE);
            }
            rightButton.setVisibility(View.GONE);
        } else {
            freeView.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
            setupLeftButton();
        }
    }

    /**
     * Looks up the internal Window styleable array by reflection, reads the current theme's window
     * attributes with it, and calls the hidden static ActivityInfo.isTranslucentOrFloating on
     * them; any failure leaves the result false.
     */
    private boolean isTranslucentActivity() {
        boolean result = false;
        try {
            Class<?> styleableRClass = Class.forName("com.android.internal.R$styleable");
            Field windowField = styleableRClass.getField("Window");
            int[] windowStyleable = (int[]) windowField.get(null);
            // Get the activity's window style by its attributes.
            TypedArray typedArray = obtainStyledAttributes(windowStyleable);
            Method method = ActivityInfo.class.getMethod("isTranslucentOrFloating",
                    TypedArray.class);
            method.setAccessible(true);
            result = (boolean) method.invoke(null, typedArray);
            method.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Despite its name, this styles leftButton as the recharge button; refreshButtons calls it on
     * every path.
     */
    private void setupRightButton() {
        leftButton.setBtnBackground(R.drawable.common_shape_bg_dialog_right);
        leftButton.setBtnText(getString(R.string.charge));
    }

    /**
     * Styles rightButton; its label follows the same game-center URL check as its click handler,
     * so the text always matches the page the click opens.
     */
    private void setupLeftButton() {
        rightButton.setBtnBackground(R.drawable.common_shape_bg_dialog_left);
        if (!TextUtils.isEmpty(ConfigManager.getInstance().getConfig().h5.gameCenter)) {
            rightButton.setBtnText(getString(R.string.play_games_get_more));
        } else {
            rightButton.setBtnText(getString(R.string.play_luckdraw_getmore));
        }
        rightButton.setBtnTextColor(0xfffd4109);
    }

    /**
     * Starts the dialog with no extras; everything it shows is read from managers in onCreate.
     */
    public static final void launch(Context ctx) {
        Intent intent = new Intent(ctx, AdDialogActivity.class);
        ctx.startActivity(intent);
    }

    @Nullable
    @Override
    protected AdPresenter createPresenter() {
        return new AdPresenter();
    }

    @Override
    public void onAdViewReady(@NotNull AdLayout adLayout, @NotNull Ads ads) {

    }

    @Override
    public void onAdItemReady(@NotNull Ads ads, @NotNull AdItem adItem) {
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so it applies to the closing transition, with an enter
        // animation of 0 meaning none.
        overridePendingTransition(0, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK check comes first, so the reflective lookups run only on API 26.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentActivity()) {
            // translucent or floating activity on API 26: clear the fixed screen orientation
            resetScreenOrientation();
        }
        // Runs after the orientation reset so the framework sees the cleared orientation when it
        // sets up the activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addialog);
        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.root_view);
        closeButton = (AppCompatImageView) findViewById(R.id.iv_close);
        TextView contentTitleView = (TextView) findViewById(R.id.dialog_title);
        TextView contentTextView = (TextView) findViewById(R.id.content);
        leftButton = (DialogBtnView) findViewById(R.id.btn_ok);
        rightButton = (DialogBtnView) findViewById(R.id.btn_cancel);
        freeView = (AdGetFreeView) findViewById(R.id.ad_getfreeview);

        leftAdTimes = RewardAdHandle.getInstance().getLeftAdTimes();
        refreshButtons();

        // The recharge page opens on top of this dialog, which is not finished here.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalH5Provider.getInstance().openRecharge(AdDialogActivity.this, "", "?from=1");
            }
        });

        freeView.setTitleSize(16);
        freeView.setContentPadding(DensityUtil.dip2px(this, 9f), DensityUtil.dip2px(this, 9f));
        freeView.setBg(R.drawable.shape_bg_20cornor_getfree);
        freeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackClick("306");
                // When requestRewardAd returns true the dialog finishes at once, so the callbacks
                // may arrive after finishing; the isFinishing guards skip view updates in that
                // case.
                if (RewardAdHandle.getInstance().requestRewardAd(AdDialogActivity.this, new RewardAdManager.IRewardAd() {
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
                        CommonToast.show(KlCore.getContext().getString(R.string.video_flied));
                    }

                    @Override
                    public void onLoaded(int from) {
                        if (!isFinishing()) {
                            freeView.hideLoading();
                            // The ad is shown with source 1 and the dialog then closes; the reward
                            // is claimed later in onClosed.
                            RewardAdManager.getInstance().showAd(AdDialogActivity.this, 1);
                            finish();
                        }
                    }


                    @Override
                    public void onClosed(boolean isOk, String tid, int from) {
                        // The reward is claimed only when the ad reports success, with the
                        // returned tid and the same source 1.
                        if (isOk) {
                            RewardAdHandle.getInstance().claimReward(AdDialogActivity.this, 1, tid);
                        }
                    }

                    @Override
                    public void onFailed(int from) {
                        if (!isFinishing()) {
                            freeView.hideLoading();
                        }
                    }
                })) {
                    finish();
                }
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same config check as setupLeftButton; only the lucky-draw path records a click
                // event, and both paths close the dialog.
                if (!TextUtils.isEmpty(ConfigManager.getInstance().getConfig().h5.gameCenter)) {
                    LocalH5Provider.getInstance().openGameCenter(AdDialogActivity.this, "", "103");
                } else {
                    Analytics.getInstance().trackClick("307");
                    LocalH5Provider.getInstance().openLuckDraw(AdDialogActivity.this, "", "103");
                }
                finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Called last, after every view and listener is in place.
        RewardAdManager.getInstance().fillAds(this);
    }
}
