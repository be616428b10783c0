/*
 * Drives the screen where a user starts a paid or free random video match and waits for a partner.
 * Presenter callbacks showVipInfo and showMatchConfig fill balance, VIP flag, costs, free counts
 * and rotating tips. Every start path funnels into startMatch, which runs checkMatchCost and
 * either asks for recharge or asks the presenter to consume a ticket; onSuccess or startMatching
 * then switches the UI into the matching state. Start paths are the main button, the guide, the
 * filter and VIP dialogs, and a RESULT_OK from the history screen. State is shared with the
 * VideoMatchManager singleton: enabled and charge flags, balance, free counts, charge totals and
 * an action listener. onDestroy resets those. The screen closes on a MatchVideoEvent, a cancel
 * action or the showLoading callback.
 */
package vchat.video.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Builder;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.model.GuidePage;
import com.blankj.utilcode.util.SPUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.analytics.Analytics;
import vchat.common.entity.UserListBean;
import vchat.common.entity.matchvideo.MatchConfig;
import vchat.common.event.MatchVideoEvent;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.VipChangeEvent;
import vchat.common.manager.VipManager;
import vchat.common.mvp.BaseFragmentDialog;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.mvp.ForegroundView;
import vchat.common.presenter.VideoMatchTimesPresenter;
import vchat.common.util.StringUtil;
import vchat.common.video.VideoMatchActionEnum;
import vchat.common.video.VideoMatchManager;
import vchat.common.widget.ContactTitleBar;
import vchat.common.widget.dialog.GetFreeTimesDialog;
import vchat.common.widget.dialog.TipsChangDialog;
import vchat.common.widget.dialog.VerticalTipsDialog;
import vchat.common.widget.dialog.VipExpireDialog;
import vchat.video.R;
import vchat.video.R2;
import vchat.video.contract.VideoMatchContract;
import vchat.video.dialog.FilterVideoMatchdialog;
import vchat.video.dialog.VipVideoMatchDialog;
import vchat.video.presenter.VideoMatchCallPresenter;

/**
 * Also implements ForegroundView, and relies on EventBus registration in onCreate for its
 * VipChange and toVideo subscribers.
 */
@Route(path = "/video/match/matching")
@Deprecated
public class VideoMatchingActivity extends ForegroundActivity<VideoMatchCallPresenter> implements VideoMatchContract.View, ForegroundView {
    @BindView(R2.id.title_bar)
    ContactTitleBar          titleBar;
    @BindView(R2.id.localeView)
    FrameLayout              localeView;
    @BindView(R2.id.animation_view)
    LottieAnimationView      animationView;
    @BindView(R2.id.iv_video_match)
    AppCompatImageView       videoMatch;
    @BindView(R2.id.iv_video_filter)
    AppCompatImageView       videoFiler;
    @BindView(R2.id.iv_video_matching)
    AppCompatImageView       videoMatching;
    @BindView(R2.id.iv_vip_tips)
    AppCompatImageView       vipTips;
    @BindView(R2.id.matching_tip)
    AppCompatTextView        matchingTip;
    @BindView(R2.id.cl_everymatch)
    ConstraintLayout         everyMatch;
    @BindView(R2.id.tv_match_price)
    AppCompatTextView        matchPrice;
    @BindView(R2.id.tv_tips)
    AppCompatTextView        matchTips;
    /**
     * Price of a plain match, taken from MatchConfig and shown in the price row when no free
     * matches remain.
     */
    private   int            matchCost;
    /**
     * Price of a filtered match. It is charged even when free plain matches remain.
     */
    private   int            filterCost;
    /**
     * Remaining free plain matches. Above zero, a plain match passes the cost check without
     * touching the balance.
     */
    private   int            freeMatchCounts = 0;
    private   int            filterType;
    private   boolean        vip;
    private   long           balance;
    /**
     * 0 for a plain match, anything else for a filtered one. It decides which cost checkMatchCost
     * applies.
     */
    private   int            matchType;
    /**
     * Becomes true at the first onStop and stays true. This lets onResume tell a return from
     * background apart from the first resume after onCreate.
     */
    private   boolean        stopped;
    private   String[]       matchingTips;
    private   MyHandler      handler;
    /**
     * Read from the "to_match" intent extra. When true, the voice preview is skipped and
     * showMatchConfig starts a plain match at once.
     */
    private   boolean        toMatch;
    /**
     * A value of 1 allows the free-times dialog in showMatchConfig.
     */
    private int canHalfTime = 0;

    /**
     * Type 0 clears any filter. A failed cost check shows the recharge prompt; a passed one asks
     * the server to queue the user with the sex filter.
     */
    private void startMatch(int type) {
        // Assigned before the cost check because checkMatchCost reads matchType to pick the price.
        matchType = type;
        if (type == 0) {
            filterType = 0;
        }
        if (!checkMatchCost()) {
            showInsufficientDialog();
        } else {
            presenter.consumeMatchTicket(filterType);
        }
    }

    @OnClick({R2.id.iv_video_match, R2.id.iv_vip_tips, R2.id.iv_video_filter})
    public void onClick(View view) {
        // The three ids are distinct, so at most one branch runs per click.
        if (view.getId() == R.id.iv_video_match) {
            Analytics.getInstance().trackClick("139");

            startMatch(0);
        }
        if (view.getId() == R.id.iv_vip_tips) {
            // The VIP tips icon opens the VIP dialog, whose confirm starts a plain match.
            startFreeMatch();
        }
        if (view.getId() == R.id.iv_video_filter) {
            showFilterDialog();
        }
    }

    private void onVipMatchConfirm() {
        startMatch(0);
    }

    private boolean onStopMatchConfirm(TipsChangDialog dialog, View v) {
        presenter.checkMatchState();
        return false;
    }

    private boolean onInsufficientTipsClick(VerticalTipsDialog dialog, View view) {
        LocalH5Provider.getInstance().openRecharge(getBaseContext(), "", "?from=22");
        return false;
    }

    private void bindMatchGuide(View view, Controller controller) {
        // The guide draws its own copy of the buttons. Tapping them performs the real action and
        // then removes the guide overlay.
        view.findViewById(R.id.iv_video_match).setOnClickListener(v -> {
            onMatchClick(controller, v);
        });
    }

    private void onMatchClick(Controller controller, View v) {
        startMatch(0);
        controller.remove();
    }

    private void bindFilterGuide(View view, Controller controller) {
        view.findViewById(R.id.iv_video_filter).setOnClickListener(v -> {
            onFilterClick(controller, v);
        });
    }

    private void onFilterClick(Controller controller, View v) {
        showFilterDialog();
        controller.remove();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabled for this screen's lifetime and switched off again in onDestroy.
        VideoMatchManager.getInstance().setMatchEnabled(true);
        setContentView(R.layout.activity_video_matching);
        titleBar.getToolbar().setTitle(getString(R.string.video_quick_date));
        titleBar.getToolbar().setRightImage1(R.mipmap.ic_match_history);
        titleBar.getToolbar().setTitleColorRes(R.color.colorWhite);
        titleBar.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));
        titleBar.getToolbar().setLeftImage(R.mipmap.ic_back_white);
        // Loops forever, but it only plays once enterMatchingState makes it visible.
        animationView.setAnimation("voice_speak_animation.json");
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        // Created before restoreMatchState, because enterMatchingState posts to this handler to
        // rotate tips.
        handler = new MyHandler(this);
        bindRightImage();
        VideoMatchManager.getInstance().setNeedsCharge(true);
        // Registered before state is restored and VIP info is requested, so events raised during
        // loading are delivered. Unregistered in onDestroy.
        EventBus.getDefault().register(this);
        // Must be read before setupStatusBar, which uses it to decide whether to start the voice
        // preview.
        toMatch = getIntent().getBooleanExtra("to_match", false);
        setupStatusBar();
        restoreMatchState();
        showGuide();
        // The stored listener instance is the one removed in onDestroy.
        VideoMatchManager.getInstance().addListener(matchListener);
    }

    private void setupStatusBar() {
        // Lollipop and newer lay out under a transparent status bar; KitKat falls back to the
        // translucent-status flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParam = getWindow().getAttributes();
            winParam.flags = winParam.flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        // The voice preview starts only when the user is neither already matching nor about to
        // match.
        if (toMatch || VideoMatchManager.getInstance().isMatching()) {

        } else {
            presenter.setVoiceEnabled(true, true);
        }
    }

    private void restoreMatchState() {
        // If the manager is already matching, for example when this screen is reopened, the UI is
        // rebuilt from the manager's cached config and VIP info. It then jumps straight to the
        // matching view without a server request.
        if (VideoMatchManager.getInstance().isMatching()) {
            showMatchConfig(VideoMatchManager.getInstance().getMatchConfig());
            showVipInfo(VideoMatchManager.getInstance().getVipInfo());
            enterMatchingState();
        } else {
            presenter.loadVipInfo();
        }
    }

    private void startFreeMatch() {
        BaseFragmentDialog baseFragmentDialog = new VipVideoMatchDialog(vip, this::onVipMatchConfirm);
        baseFragmentDialog.showDialog(getSupportFragmentManager());

    }

    private void updateMatchTips() {
        // Example: with 3 free matches, a non-VIP user sees the free-count text, a VIP user sees
        // nothing, and the price row is hidden. With 0 free matches, the price row shows matchCost
        // instead.
        if (freeMatchCounts > 0) {
            if (vip) {
                matchTips.setVisibility(View.GONE);
            } else {
                matchTips.setVisibility(View.VISIBLE);
            }
            everyMatch.setVisibility(View.GONE);
            matchTips.setText(getString(R.string.today_s_free_match, freeMatchCounts + ""));
        } else {
            everyMatch.setVisibility(View.VISIBLE);
            matchPrice.setText("" + matchCost);
            matchTips.setVisibility(View.GONE);
        }
        // Publishes the count so the manager holds the same value this screen shows.
        VideoMatchManager.getInstance().setFreeMatchCounts(freeMatchCounts);
    }

    private void enterMatchingState() {
        //to matching view
        setLightStatusBar(true);
        Analytics.Companion.getInstance().trackShow("153");
        titleBar.getToolbar().setRightImage1(R.mipmap.ic_stop_match);
        titleBar.getToolbar().getLeftTitle().setVisibility(View.GONE);
        videoFiler.setVisibility(View.GONE);
        vipTips.setVisibility(View.GONE);
        videoMatch.setVisibility(View.GONE);
        videoMatching.setVisibility(View.VISIBLE);
        animationView.setVisibility(View.VISIBLE);
        matchingTip.setVisibility(View.VISIBLE);
        // Picks a random starting tip, and the message begins rotation every 3 seconds. Without
        // tips, no rotation is scheduled.
        if (matchingTips != null) {
            matchingTip.setText(matchingTips[StringUtil.randomInt(matchingTips.length)]);
            handler.sendEmptyMessage(0);
        }
        animationView.playAnimation();
        // Voice is turned off and whatever view onBindLocaleView attached is removed while waiting
        // for a partner.
        presenter.setVoiceEnabled(false, false);
        localeView.removeAllViews();
    }

    private void bindRightImage() {
        titleBar.getToolbar().getRightImage1().setOnClickListener(v -> onRightImageClick(v));
    }

    private void onRightImageClick(View v) {
        // The right icon has two roles: a stop prompt while matching, and the history screen
        // otherwise. History uses request code 100, which onActivityResult checks.
        if (VideoMatchManager.getInstance().isMatching()) {
            //如果是正在匹配，显示弹窗
            TipsChangDialog.TipsDialogBuilder builder = TipsChangDialog.builder();
            builder.setContent(getString(R.string.are_you_sure_to_stop_matching))
                    .setOnConfirmListener((dialog, view) -> onStopMatchConfirm(dialog, view));
            Dialog dialog = builder.create(VideoMatchingActivity.this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
            }
            dialog.show();
        } else {
            startActivityForResult(new Intent(VideoMatchingActivity.this, VideoHistoryActivity.class), 100);
        }
    }

    /**
     * The manager's charge flag and total are reset first, so values from a previous attempt never
     * carry over. Example: plain match, 0 free, cost 10, balance 8 sets the flag, sets a total of
     * 10, and returns false. With free matches left it returns true with flag false and total 0.
     */
    private boolean checkMatchCost() {
        VideoMatchManager.getInstance().setMcnChargeTotal(0);
        VideoMatchManager.getInstance().setMcnFlag(false);
        if (matchType == 0) {
            if (freeMatchCounts > 0) {
                return true;
            } else {
                VideoMatchManager.getInstance().setMcnFlag(true);
                VideoMatchManager.getInstance().setMcnChargeTotal(matchCost);
                return balance >= matchCost;
            }
        } else {
            VideoMatchManager.getInstance().setMcnFlag(true);
            VideoMatchManager.getInstance().setMcnChargeTotal(filterCost);
            return balance >= filterCost;
        }
    }

    @Override
    public void showLoading() {
        // The loading callback closes this screen instead of showing a spinner.
        finish();
    }

    @Override
    public void hideLoading() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VipChange(VipChangeEvent vipChangeEvent) {
        presenter.loadVipInfo();
    }

    @Override
    protected void onPrePresenterInit() {
        super.onPrePresenterInit();
        // Registered during presenter setup so getExtendPresenter can look it up by class in the
        // free-times dialog callback and in onDestroy.
        registerExtendPresenter(new VideoMatchTimesPresenter());
    }

    @Override
    public void showVipInfo(VipManager.VipInfo vipInfo) {
        // vip is only ever set to true here. An expire state of 1 also shows the expiry dialog.
        if (vipInfo != null && vipInfo.getVipTime() > 0) {
            vip = true;
            if (vipInfo.getExpireState() == 1) {
                new VipExpireDialog(4).showDialog(getSupportFragmentManager());
            }
        }
        // balance changes only when info is present. The manager still receives the current value,
        // which stays 0 if no info has arrived yet.
        if (vipInfo != null) {
            balance = vipInfo.getBalance();
        }
        VideoMatchManager.getInstance().setBalance(balance);
    }

    private void showInsufficientDialog() {
        // The left button is visible with empty text, and both listeners return false.
        VerticalTipsDialog.TipsDialogBuilder instance = VerticalTipsDialog.builder();
        instance.setTitle(vchat.common.R.string.insufficient)
                .setContent(getString(R.string.you_have_insuficient_diamond_please_recharge_start))
                .setRightVisible(true)
                .setRightText(vchat.common.R.string.charge)
                .setRightBackground(vchat.common.R.drawable.common_shape_bg_dialog_right)
                .setRightTextColor(Color.WHITE)
                .setRightTextSize(16)
                .setLeftText("").setLeftVisible(true)
                .setRightListener(this::onInsufficientTipsClick)
                .setLeftListener((dialog, view) -> {
                    return false;
                })
                .build(VideoMatchingActivity.this)
                .show();
    }

    @Nullable
    @Override
    protected VideoMatchCallPresenter createPresenter() {
        return new VideoMatchCallPresenter();
    }

    @Override
    public void showMatchConfig(MatchConfig matchConfig) {
        if (matchConfig != null) {
            this.matchCost = matchConfig.getMatchCost();
            this.filterCost = matchConfig.getFilterCose();
            this.freeMatchCounts = matchConfig.getLeftMatchCounts();
            this.matchingTips = matchConfig.getMatchingTips();
            canHalfTime = matchConfig.getIsCanHalTime();
            // Example: canHalfTime 1, 0 free matches, balance 5 and cost 10 shows the dialog.
            // Closing it starts the extension presenter's timer. The balance used here is whatever
            // showVipInfo last stored.
            if(canHalfTime == 1) {
                if (freeMatchCounts == 0 && balance < matchCost) {
                    new GetFreeTimesDialog(matchConfig, new GetFreeTimesDialog.Listener() {
                        @Override
                        public void onClose() {
                            VideoMatchTimesPresenter extendPresenter = getExtendPresenter(VideoMatchTimesPresenter.class);
                            extendPresenter.startTimer();
                        }
                    }).showDialog(getSupportFragmentManager());
                }
            }
        }
        // Runs even for a null config, so the tips then reflect previously stored values.
        updateMatchTips();
        if (toMatch) {
            startMatch(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the history screen's RESULT_OK on request 100 triggers a new plain match.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                startMatch(0);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void toVideo(MatchVideoEvent videoEvent) {
        // Once a match produces a video session, this waiting screen closes.
        finish();
    }

    @Override
    public void onBindLocaleView(View view) {
        // Keeps at most one child by replacing the previous view.
        localeView.removeAllViews();
        localeView.addView(view);
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate set up. Removing pending handler messages stops tip rotation after
        // destruction, and the extension presenter's timer is cancelled and saved.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        VideoMatchManager.getInstance().setNeedsCharge(false);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        VideoMatchManager.getInstance().removeListener(matchListener);
        VideoMatchManager.getInstance().setMatchEnabled(false);
        VideoMatchTimesPresenter extendPresenter = getExtendPresenter(VideoMatchTimesPresenter.class);
        extendPresenter.cancelTimerAndSave();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The voice preview returns only after the screen has been stopped at least once and no
        // match is running.
        if (stopped && !VideoMatchManager.getInstance().isMatching()) {
            presenter.setVoiceEnabled(true, false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Voice is always turned off when the screen leaves the foreground.
        stopped = true;
        presenter.setVoiceEnabled(false, false);
    }

    @Override
    public void showMatchUsers(List<UserListBean.MatchUser> users) {

    }

    @Override
    public void showEmptyView() {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onSuccess() {
        enterMatchingState();
    }

    /**
     * Only CANCEL_MATCHINTG acts, by closing the screen; other actions are ignored here.
     */
    private void onMatchAction(VideoMatchActionEnum action) {
        switch (action) {
            case CANCEL_MATCHINTG:
                finish();
                break;
            default:
                break;
        }
    }
    /**
     * Stored in a field because each method reference creates a new object. Keeping one instance
     * lets removeListener receive the same listener addListener got.
     */
    private VideoMatchManager.IMatchActionListener matchListener = this::onMatchAction;

    @Override
    public void startMatching() {
        enterMatchingState();
    }

    private void showGuide() {
        // The preference defaults to true, so the two-page guide appears on first visit. It is set
        // false right after showing, and alwaysShow(true) leaves the once-only rule to this flag.
        if (!SPUtils.getInstance().getBoolean("is_show_match_guide", true)) {
            return;
        }
        Builder guideBuilder = NewbieGuide.with(this);
        guideBuilder.setLabel("page");
        guideBuilder.alwaysShow(true);
        GuidePage guidePage = GuidePage.newInstance();
        guidePage.setLayoutRes(R.layout.view_guide_video_match);
        guidePage.setOnLayoutInflatedListener(this::bindMatchGuide);
        guidePage.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.common_black_light));
        guideBuilder.addGuidePage(guidePage);

        GuidePage guidePage2 = GuidePage.newInstance();
        guidePage2.setLayoutRes(R.layout.view_guide_filter_match);
        guidePage2.setOnLayoutInflatedListener(this::bindFilterGuide);
        guidePage2.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.common_black_light));
        guideBuilder.addGuidePage(guidePage2);
        guideBuilder.show();
        // 再也不显示这个页面
        SPUtils.getInstance().put("is_show_match_guide", false);

    }

    /**
     * Each message sets a random tip and schedules the next one 3 seconds later. The loop ends
     * when the weak activity reference is cleared or tips are null, or when onDestroy removes
     * pending messages.
     */
    private class MyHandler extends Handler {
        private WeakReference<AppCompatActivity> activityRef;

        public MyHandler(AppCompatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() != null && matchingTips != null) {
                handler.sendEmptyMessageDelayed(0, 3000);
                matchingTip.setText(matchingTips[StringUtil.randomInt(matchingTips.length)]);
            }
        }
    }

    private void showFilterDialog() {
        // The dialog receives the VIP flag, whether free matches remain and both prices, and
        // reports the chosen filter type back.
        BaseFragmentDialog dialog = new FilterVideoMatchdialog(vip, freeMatchCounts > 0, matchCost, filterCost, type -> {
            onFilterSelected(type);
        });
        dialog.showDialog(getSupportFragmentManager());
    }

    private void onFilterSelected(int type) {
        filterType = type;
        // Type 0 runs as a plain match with plain pricing. Any other type keeps filterType and is
        // charged filterCost.
        if (type == 0) {
            startMatch(0);
        } else {
            startMatch(1);
        }
    }
}
