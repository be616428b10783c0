/*
 * Shows a night-club matching queue. A random position number in rankingsView counts down on a
 * timer while the presenter runs the match, and a speed-up button is tied to VIP status. onCreate
 * starts the countdown and asks the presenter for VIP status, and it starts matching when the
 * intent carries is_auto_match; presenter callbacks drive the rest. showVipInfo either marks the
 * speed-up as active or requests the speed-up product, which showProductInfo stores for the VIP
 * dialogs. Two flags link a speed-up tap, a later VIP change and showLoading, so a user who gets
 * VIP after tapping speed-up leaves the match and, when showLoading next runs, is matched again
 * once.
 */
package vchat.contacts.match;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.innotech.deercommon.ui.FaceToolbar;
import com.kevin.core.utils.LogUtil;
import com.kevin.core.utils.StatusBarUtil;
import com.opensource.svgaplayer.SVGAImageView;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.analytics.Analytics;
import vchat.common.entity.NightClubConfig;
import vchat.common.entity.ProductInfo;
import vchat.common.event.NightClubEvent;
import vchat.common.live.NightClubManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipChangeEvent;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.util.SVGALoader;
import vchat.common.util.StringUtil;
import vchat.common.widget.dialog.VipExclusiveDialog;
import vchat.contacts.R;
import vchat.contacts.match.contract.NightClubContract;

@Route(path = "/contacts/match/night_matching")
public class NightMatchingActivity extends ForegroundActivity<NightClubPresenter> implements NightClubContract.View {
    private AppCompatTextView rankingsView;
    private SVGAImageView svgaView;
    private ConstraintLayout rootView;
    private FaceToolbar toolbar;
    private AppCompatTextView speedUpView;
    private Handler countdownHandler;
    /**
     * Set by showVipInfo when VIP is active after a speed-up tap. showLoading reads it to restart
     * matching instead of finishing, then clears it.
     */
    private boolean vipDialogShown;
    /**
     * Product handed over by showProductInfo. It stays null until the presenter supplies it, and
     * the automatic VIP dialog is skipped while it is null.
     */
    private ProductInfo speedUpProduct;
    /**
     * Queue position shown in rankingsView; MyHandler lowers it on each tick.
     */
    private int countdownValue;
    /**
     * Floor for the position in mode 0, drawn once per screen from the range 30 to 50.
     */
    private int minCountdown;
    /**
     * Copy of NightClubManager's mode taken in startCountdown. 0 selects the slow, long queue and
     * any other value the fast, short one.
     */
    private int matchState;
    /**
     * Set once the user taps speed-up. It suppresses the automatic dialog and makes a later active
     * VIP status trigger a re-match.
     */
    private boolean vipDialogShown2;

    @Override
    @Nullable
    protected NightClubPresenter createPresenter() {
        return new NightClubPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarMode(1);
        setContentView(R.layout.activity_night_matching);

        // Returns before registering with EventBus or creating the handler, which is why onDestroy
        // checks both.
        if (NightClubManager.getInstance().isInRoom()) {
            LogUtil.log("robin_nightclub", "已经在视频了，finish");
            finish();
            return;
        }

        EventBus.getDefault().register(this);

        rootView = findViewById(R.id.root_view);
        toolbar = findViewById(R.id.toolbar);
        speedUpView = findViewById(R.id.speed_up);
        rankingsView = findViewById(R.id.rankings_value);
        svgaView = findViewById(R.id.svga_view);

        // Created on the main thread, so its messages run there and can update views directly.
        countdownHandler = new MyHandler(NightMatchingActivity.this);

        rootView.setPadding(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
        toolbar.setLeftImage(R.mipmap.ic_back_white);
        toolbar.setRightText(getString(R.string.string_history));
        toolbar.setOnLeftClickListener(this::onBackClicked);
        toolbar.setOnRightClickListener(this::openHistory);
        speedUpView.setOnClickListener(this::onSpeedUpClicked);
        SVGALoader.playSvg(svgaView, "night_matching.svga");

        // The first tick is only queued here and runs after onCreate returns, so minCountdown, set
        // just below, is in place before MyHandler first reads it.
        startCountdown();

        minCountdown = StringUtil.randomInRange(30, 50);

        // Five seconds after the screen opens, this offers the VIP dialog if the conditions in
        // showVipDialogIfNeeded hold.
        speedUpView.postDelayed(this::showVipDialogIfNeeded, 5000);

        // The answer arrives in showVipInfo.
        presenter.refreshVip();

        boolean isAutoMatch = getIntent().getBooleanExtra("is_auto_match", false);
        if (isAutoMatch) {
            // Passes 0 where NightWaitingActivity passes the target user's id.
            presenter.startMatch(0L);
        }
    }

    @Override
    protected void onDestroy() {
        // The handler is null when onCreate returned early. Removing pending messages stops the
        // tick chain from rescheduling itself.
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
            countdownHandler = null;
        }
        super.onDestroy();
        // Registration is skipped on the early-finish path, so unregistering is guarded.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NightClubEvent event) {
        if (event.getType() == 6) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VipChange(VipChangeEvent event) {
        // Any VIP change re-runs the showVipInfo path, which is how a purchase from the speed-up
        // dialog takes effect on this screen.
        presenter.refreshVip();
    }

    private void startCountdown() {
        // matchState must be set before randomCountdownStart, which branches on it.
        matchState = NightClubManager.getInstance().getMode();
        countdownValue = randomCountdownStart();
        countdownHandler.sendEmptyMessage(0);
    }

    private int randomCountdownStart() {
        // Fast mode starts the queue at 25 to 30, mode 0 at 90 to 100. For example, in mode 0 a
        // draw of 95 with minCountdown 40 falls by 1 or 2 every 5 seconds until it settles at 40.
        if (matchState != 0) {
            return StringUtil.randomInRange(25, 30);
        } else {
            return StringUtil.randomInRange(90, 100);
        }
    }

    private void onBackClicked(View view) {
        presenter.exitMatch();
    }

    private void openHistory(View view) {
        if (UserManager.getInstance().getUser().isNightClubHost()) {
            startActivity(new Intent(this, HostNightHistoryActivity.class));
        } else {
            startActivity(new Intent(this, NormalNightHistoryActivity.class));
        }
    }

    private void onSpeedUpClicked(View view) {
        // Recorded before the dialog opens, so the delayed automatic dialog will not open a second
        // one.
        vipDialogShown2 = true;
        Analytics.getInstance().trackClick("141");
        new VipExclusiveDialog(speedUpProduct).showDialog(getSupportFragmentManager());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            presenter.exitMatch();
            // Returning false without calling super keeps the default back handling from closing
            // the screen; closing is left to the presenter's callbacks.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showLoading() {
        // The flag raised in showVipInfo marks this exit as the VIP re-match, so matching starts
        // again with no target instead of the screen closing.
        if (vipDialogShown) {
            presenter.startMatch(0L);
            vipDialogShown = false;
        } else {
            finish();
        }
    }

    @Override
    public void hideLoading() {
        // Re-reads the mode, so the countdown range can change between calls.
        startCountdown();
    }

    @Override
    public void showConfig(NightClubConfig config) {

    }

    @Override
    public void showProductInfo(ProductInfo productInfo) {
        speedUpProduct = productInfo;
    }

    @Override
    public void showEmptyState() {

    }

    @Override
    public void showError() {

    }

    @Override
    public void showVipInfo(VipManager.VipInfo info) {
        // A positive VIP time counts as active VIP.
        if (info != null && info.getVipTime() > 0L) {
            showSpeedingUpState();
            if (vipDialogShown2) {
                vipDialogShown = true;
                // Exits the current match. The re-match happens in showLoading because
                // vipDialogShown is now set.
                presenter.exitMatch();
            }
        } else {
            // Users without VIP get the configured speed-up product requested; the config id is
            // cast to int.
            presenter.buySpeedUp((int) NightClubManager.getInstance().getConfig().getSpeedupProductId());
        }
    }

    private void showVipDialogIfNeeded() {
        // Shows only in mode 0, only if the user has not opened the dialog themselves, and only
        // once a product has arrived.
        if (matchState == 0 && !vipDialogShown2 && speedUpProduct != null) {
            new VipExclusiveDialog(speedUpProduct).showDialog(getSupportFragmentManager());
        }
    }

    private void showSpeedingUpState() {
        speedUpView.setBackgroundResource(R.drawable.common_shape_bg_light_22);
        speedUpView.setClickable(false);
        speedUpView.setText(R.string.vip_speeding_up);

        // Intrinsic-bounds placement sizes the VIP icon from the drawable itself and puts it left
        // of the text.
        Drawable drawableLeft = getResources().getDrawable(R.mipmap.icon_vip_small);
        speedUpView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        speedUpView.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    // Lowers the displayed queue position by a random step at a fixed interval
    private class MyHandler extends Handler {
        private WeakReference<AppCompatActivity> activityRef;

        public MyHandler(AppCompatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AppCompatActivity activity = activityRef.get();
            // Once the activity reference is gone, ticking stops because nothing is rescheduled.
            if (activity == null) {
                return;
            }

            // Each step is 1 or 2. Fast mode ticks every 3 seconds, mode 0 every 5.
            int randomGap = StringUtil.randomInRange(1, 2);
            int delaySeconds = matchState != 0 ? 3 : 5;
            // Fast mode clamps at 1: from 2, a step of 2 gives 0, which is raised to 1. Mode 0
            // clamps at minCountdown the same way, so 41 minus 2 with a floor of 40 gives 40.
            if (matchState != 0 && countdownValue > 1) {
                countdownValue -= randomGap;
                if (countdownValue < 1) {
                    countdownValue = 1;
                }
            } else if (matchState == 0 && countdownValue > minCountdown) {
                countdownValue -= randomGap;
                if (countdownValue < minCountdown) {
                    countdownValue = minCountdown;
                }
            }
            // The value is shown and the next tick is queued even when the value no longer
            // changes, so the loop runs until onDestroy clears the handler.
            rankingsView.setText(String.valueOf(countdownValue));
            countdownHandler.sendEmptyMessageDelayed(0, delaySeconds * 1000);
        }
    }
}
