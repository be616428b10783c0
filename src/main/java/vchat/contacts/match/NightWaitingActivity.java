/*
 * Shows a 15-second waiting countdown and the target user's round avatar while the presenter tries
 * to match with that user. The user's id is read from NightClubManager in onCreate. The toolbar
 * back button and the hardware back key both ask the presenter to leave the waiting state for that
 * id instead of closing the screen directly. The screen closes when the presenter calls
 * showLoading or when a NightClubEvent of type 6 arrives on EventBus.
 */
package vchat.contacts.match;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.innotech.deercommon.ui.FaceToolbar;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.StatusBarUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.entity.NightClubConfig;
import vchat.common.entity.ProductInfo;
import vchat.common.event.NightClubEvent;
import vchat.common.greendao.user.UserBase;
import vchat.common.live.NightClubManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.contacts.R;
import vchat.contacts.match.contract.NightClubContract;

@Route(path = "/contacts/match/night_waiting")
public class NightWaitingActivity extends ForegroundActivity<NightClubPresenter> implements NightClubContract.View {
    private ConstraintLayout rootView;
    private FaceToolbar toolbar;
    private AppCompatTextView countdownText;
    private ValueAnimator countdownAnimator;
    private FaceImageView avatarView;
    /**
     * Id of the target user, used for both startMatch and leaveWaiting.
     */
    private long userId;

    @Override
    @Nullable
    protected NightClubPresenter createPresenter() {
        return new NightClubPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarMode(1);
        setContentView(R.layout.activity_night_waiting);

        rootView = findViewById(R.id.root_view);
        AppCompatTextView tipsView = findViewById(R.id.tv_tips);
        countdownText = findViewById(R.id.tv_countdown);
        toolbar = findViewById(R.id.toolbar);
        avatarView = findViewById(R.id.face_image_view);

        EventBus.getDefault().register(this);

        rootView.setPadding(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
        toolbar.setLeftImage(R.mipmap.ic_back_white);
        toolbar.setRightText(getString(R.string.string_history));
        toolbar.setOnLeftClickListener(this::onBackClicked);
        toolbar.setOnRightClickListener(this::openHistory);

        startCountdownAnimation();

        // NightClubManager must already hold a target user, since its id and avatar are read
        // without a check.
        final UserBase user = NightClubManager.getInstance().getTargetUser();
        userId = user.getUserId();
        FaceImageView avatarView = this.avatarView;
        avatarView.asCircle();
        avatarView.loadUrl(user.getAvatar());
        // Matching runs against this specific user id.
        presenter.startMatch(userId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate always registers, so unregistering needs no check here.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NightClubEvent event) {
        if (event.getType() == 6) {
            finish();
        }
    }

    private void onBackClicked(View view) {
        presenter.leaveWaiting(userId);
    }

    private void openHistory(View view) {
        if (UserManager.getInstance().getUser().isNightClubHost()) {
            startActivity(new Intent(this, HostNightHistoryActivity.class));
        } else {
            startActivity(new Intent(this, NormalNightHistoryActivity.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            presenter.leaveWaiting(userId);
            // Skipping super keeps the default back handling from closing the screen; the
            // presenter decides what happens next.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startCountdownAnimation() {
        int maxCountdown = 15;
        // The animator is built once and reused; start() replays it from 15.
        if (countdownAnimator == null) {
            // Linear timing makes the value fall about one per second. At 7.5 seconds the fraction
            // is 0.5, so 15 + 0.5 × (0 − 15) = 7.5, which truncates to 7.
            countdownAnimator = ValueAnimator.ofInt(maxCountdown, 0).setDuration(1000 * 15);
            countdownAnimator.setInterpolator(new LinearInterpolator());
            countdownAnimator.addUpdateListener(this::onCountdownTick);
        }
        countdownAnimator.start();
    }

    private void onCountdownTick(ValueAnimator animator) {
        Object value = animator.getAnimatedValue();
        // ofInt yields an Integer, so the cast unboxes it.
        int intValue = (int) value;
        countdownText.setText(getString(R.string.expect_to_wait_for, String.valueOf(intValue)));
    }

    @Override
    public void showLoading() {
        // Any showLoading call from the presenter ends this screen.
        finish();
    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showConfig(NightClubConfig config) {

    }

    @Override
    public void showProductInfo(ProductInfo productInfo) {

    }

    @Override
    public void showEmptyState() {

    }

    @Override
    public void showError() {

    }

    @Override
    public void showVipInfo(VipManager.VipInfo info) {

    }
}
