package vchat.video.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.alibaba.android.arouter.facade.annotation.Route;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.entity.UserListBean;
import vchat.common.entity.matchvideo.MatchConfig;
import vchat.common.event.MatchVideoEvent;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.util.StringUtil;
import vchat.common.video.VideoMatchActionEnum;
import vchat.common.video.VideoMatchManager;
import vchat.video.R;
import vchat.video.contract.VideoMatchContract;
import vchat.video.presenter.VideoMatchCallPresenter;

/**
 * Waiting for a random video match: starts matching with the sex filter the match tab chose
 * ("filterSex": 0 both, 1 male, 2 female), shows the camera preview and a rotating matching tip,
 * and closes when the match is found (the video date opens), cancelled or refused by the server.
 */
@Route(path = "/video/match/waiting")
public class VideoMatchWaitingActivity extends ForegroundActivity<VideoMatchCallPresenter> implements VideoMatchContract.View {

    private FrameLayout localeView;
    private LottieAnimationView animationView;
    private AppCompatTextView matchingTip;
    private String[] matchingTips;
    /**
     * Read from the Intent. Missing means 0, both sexes.
     */
    private int filterSex;
    /** Set once the screen has stopped, so onResume brings the preview back only after a real stop. */
    private boolean stopped;

    /**
     * Kept in a field so the instance passed to addListener can be removed in onDestroy.
     */
    private final VideoMatchManager.IMatchActionListener matchListener = this::onMatchAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Match messages for a user are taken only while this screen is up (see
        // VideoMatchMessageManager); onDestroy turns it off again.
        VideoMatchManager.getInstance().setMatchEnabled(true);
        setContentView(R.layout.activity_video_match_waiting);
        localeView = findViewById(R.id.locale_view);
        animationView = findViewById(R.id.animation_view);
        matchingTip = findViewById(R.id.matching_tip);
        // Cancel only asks the presenter. The screen closes when showLoading or a CANCEL_MATCHINTG
        // action comes back.
        findViewById(R.id.tv_cancel).setOnClickListener(v -> presenter.checkMatchState());
        animationView.setAnimation("video_match.json");
        // Loops until the screen closes.
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        filterSex = getIntent().getIntExtra("filterSex", 0);
        // Needed for toVideo, the event that closes this screen when a match is found.
        EventBus.getDefault().register(this);
        VideoMatchManager.getInstance().addListener(matchListener);

        presenter.setVoiceEnabled(true, true);
        presenter.loadMatchConfig();
        // Coming back to a match that is still running only shows it; a new one is started.
        if (VideoMatchManager.getInstance().isMatching()) {
            onSuccess();
        } else {
            // A new match is started with the chosen sex filter.
            presenter.consumeMatchTicket(filterSex);
        }
    }

    @Nullable
    @Override
    protected VideoMatchCallPresenter createPresenter() {
        return new VideoMatchCallPresenter();
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen cancels the match; showLoading closes the screen once it is cancelled.
        presenter.checkMatchState();
    }

    /** The match was cancelled on the server. */
    @Override
    public void showLoading() {
        // Serves as the "cancelled" signal. It closes the screen and shows no spinner.
        finish();
    }

    /** Called every 3 s while matching: the next tip. */
    @Override
    public void hideLoading() {
        // Serves as the timer tick. It swaps the tip, and shows no spinner.
        showRandomTip();
    }

    /**
     * The match user list, VIP info and empty view are not used on this screen.
     */
    @Override
    public void showMatchUsers(List<UserListBean.MatchUser> matchUserList) {
    }

    @Override
    public void showVipInfo(VipManager.VipInfo vipInfo) {
    }

    @Override
    public void showMatchConfig(MatchConfig matchConfig) {
        if (matchConfig != null) {
            // Tips may be null or empty; showRandomTip then falls back to the default text.
            matchingTips = matchConfig.getMatchingTips();
            showRandomTip();
        }
    }

    @Override
    public void showEmptyView() {
    }

    @Override
    public void onBindLocaleView(View v) {
        localeView.removeAllViews();
        localeView.addView(v);
    }

    /** The server refused to start the match (the reason was shown as a toast). */
    @Override
    public void onError() {
        finish();
    }

    /** The server put this user in the match queue. */
    @Override
    public void onSuccess() {
        animationView.setVisibility(View.VISIBLE);
        animationView.playAnimation();
        matchingTip.setVisibility(View.VISIBLE);
        showRandomTip();
        // From here, each timer tick calls hideLoading.
        presenter.startTimer();
    }

    /** The user was already in the queue. */
    @Override
    public void startMatching() {
        onSuccess();
    }

    private void showRandomTip() {
        if (matchingTips != null && matchingTips.length > 0) {
            matchingTip.setText(matchingTips[StringUtil.randomInt(matchingTips.length)]);
        } else {
            matchingTip.setText(R.string.video_match_waiting);
        }
    }

    private void onMatchAction(VideoMatchActionEnum action) {
        if (action == VideoMatchActionEnum.CANCEL_MATCHINTG) {
            finish();
        }
    }

    /** A match was found: the video date opens and this screen goes away. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void toVideo(MatchVideoEvent videoEvent) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first onResume after onCreate, which has already turned voice on.
        if (stopped) {
            presenter.setVoiceEnabled(true, false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        // Voice is turned off while hidden. onResume turns it back on after a real stop.
        presenter.setVoiceEnabled(false, false);
    }

    @Override
    protected void onDestroy() {
        // Stopped before teardown, so no late tick calls hideLoading on a destroyed screen.
        presenter.stopTimer();
        super.onDestroy();
        // EventBus keeps registered subscribers, so this activity must unregister or it stays
        // referenced.
        EventBus.getDefault().unregister(this);
        VideoMatchManager.getInstance().removeListener(matchListener);
        // Match messages stop being taken once the waiting screen is gone.
        VideoMatchManager.getInstance().setMatchEnabled(false);
    }
}
