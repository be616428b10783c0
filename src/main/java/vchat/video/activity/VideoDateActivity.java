package vchat.video.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.DateUtil;

import vchat.common.entity.VideoMatchUser;
import vchat.common.entity.matchvideo.MatchInfo;
import vchat.common.greendao.user.UserBase;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.video.VideoMatchActionEnum;
import vchat.common.video.VideoMatchManager;
import vchat.video.R;
import vchat.video.date.VideoDateContract;
import vchat.video.date.VideoDatePresenter;

/**
 * The video date of a random match (VideoMatchManager.enterVideoPage): the peer's video fills the
 * screen with the own camera in a corner. A host first sees the incoming match with the coins it
 * earns and accepts or refuses it; a user joins at once. Hanging up, or the peer hanging up, ends
 * the date and closes the screen.
 */
@Route(path = "/video/data")
public class VideoDateActivity extends ForegroundActivity<VideoDatePresenter> implements VideoDateContract.View {

    private FrameLayout remoteView;
    private FrameLayout localeView;
    private FaceImageView avatarView;
    private TextView nameView;
    private TextView tipView;
    private TextView timerView;
    private TextView priceView;
    private TextView statusView;
    private View stagePanel;
    private TextView stageView;
    private View callPanel;
    private TextView muteView;
    private TextView friendView;
    private boolean muted;

    /**
     * Kept in a field so the very instance passed to addListener can be removed in onDestroy.
     */
    private final VideoMatchManager.IMatchActionListener matchListener = this::onMatchAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_date);
        remoteView = findViewById(R.id.remote_view);
        localeView = findViewById(R.id.locale_view);
        avatarView = findViewById(R.id.face_image_view);
        nameView = findViewById(R.id.tv_name);
        tipView = findViewById(R.id.tv_tip);
        timerView = findViewById(R.id.tv_timer);
        priceView = findViewById(R.id.tv_price);
        statusView = findViewById(R.id.tv_status);
        stagePanel = findViewById(R.id.ll_stage);
        stageView = findViewById(R.id.tv_stage);
        callPanel = findViewById(R.id.ll_call);
        muteView = findViewById(R.id.tv_mute);
        friendView = findViewById(R.id.tv_add_friend);

        MatchInfo info = VideoMatchManager.getInstance().getMatchInfo();
        if (info == null || info.getUserBase() == null) {
            // The match ended before the screen came up.
            finish();
            return;
        }
        findViewById(R.id.tv_accept).setOnClickListener(v -> {
            // Accepting shows the waiting state at once. startVideoCall hides the status once the
            // peer's media arrives.
            stagePanel.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            callPanel.setVisibility(View.VISIBLE);
            presenter.accept();
        });
        findViewById(R.id.tv_refuse).setOnClickListener(v -> presenter.refuse());
        findViewById(R.id.tv_hangup).setOnClickListener(v -> presenter.hangupNow());
        // The flag is not flipped here. The muted LiveData observed in updateVoiceStatus sets
        // muted and the button, so a toggle shows only after the manager reports it.
        muteView.setOnClickListener(v -> VideoMatchManager.getInstance().setMuted(!muted));
        friendView.setOnClickListener(v -> {
            // Hidden right after the request, so it cannot be sent twice.
            presenter.applyFriend();
            friendView.setVisibility(View.GONE);
        });
        // Added before the presenter starts, so a LEAVE_VIDEO_PAGE raised from then on closes the
        // screen.
        VideoMatchManager.getInstance().addListener(matchListener);
        presenter.setMatchInfo(info);
        presenter.start();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Read once at start, and only for a wired headset.
        presenter.earphone(audioManager != null && audioManager.isWiredHeadsetOn());
    }

    @Nullable
    @Override
    protected VideoDatePresenter createPresenter() {
        return new VideoDatePresenter();
    }

    @Override
    public void onBackPressed() {
        // Back is hanging up (or, for a host who has not taken the match, refusing it).
        if (stagePanel.getVisibility() == View.VISIBLE) {
            presenter.refuse();
        } else {
            presenter.hangupNow();
        }
    }

    private void onMatchAction(VideoMatchActionEnum action) {
        // The manager cleared the match (hung up, refused or lost): nothing is left to show.
        if (action == VideoMatchActionEnum.LEAVE_VIDEO_PAGE) {
            finish();
        }
    }

    @Override
    public void showMatchUser(@NonNull VideoMatchUser user) {
        showRemoteUser(user);
    }

    /** The peer asked to be friends: the button now accepts. */
    @Override
    public void showLocalUser(@NonNull UserBase user) {
        friendView.setVisibility(View.VISIBLE);
        friendView.setText(R.string.video_date_accept);
        // Replaces the apply listener set in onCreate; from now on a tap accepts instead of
        // applying.
        friendView.setOnClickListener(v -> {
            presenter.acceptFriend();
            friendView.setVisibility(View.GONE);
        });
    }

    @Override
    public void showRemoteUser(@NonNull UserBase user) {
        nameView.setText(user.getShowNickname());
        avatarView.loadImage(user.getAvatar());
        // The add-friend button is shown only when the peer is not yet a friend.
        friendView.setVisibility(user.isOwnerFriend() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRemoteHangup() {
        finish();
    }

    @Override
    public void onBindLocaleView(@NonNull View localView) {
        // Cleared first, so a repeated bind leaves one video view rather than two stacked.
        localeView.removeAllViews();
        localeView.addView(localView);
    }

    @Override
    public void onBindRemoveView(@NonNull View remote) {
        remoteView.removeAllViews();
        remoteView.addView(remote);
    }

    /** The peer's media arrived: the call is on. */
    @Override
    public void startVideoCall() {
        statusView.setVisibility(View.GONE);
        stagePanel.setVisibility(View.GONE);
        callPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void finishDate() {
        finish();
    }

    /** time: milliseconds since the call started; current: the free time in milliseconds, if any. */
    @Override
    public void updateTimer(long time, @Nullable Long current) {
        timerView.setVisibility(View.VISIBLE);
        long seconds = time / 1000;
        // Example: current 60000 and time 15000 show 45 s left. At time 75000 the free time is
        // over, and the elapsed 75 s is shown.
        if (current != null && current > time) {
            // Counts down the time left before the per-minute charge starts.
            seconds = (current - time) / 1000;
        }
        timerView.setText(DateUtil.formatDuration(seconds));
    }

    /** A host's incoming match, paying stage coins: take it or refuse it. */
    @Override
    public void setDateStage(int stage) {
        // The call panel stays hidden until the host accepts.
        statusView.setVisibility(View.GONE);
        callPanel.setVisibility(View.GONE);
        stagePanel.setVisibility(View.VISIBLE);
        stageView.setText(getString(R.string.video_date_coin_stage, stage));
    }

    @Override
    public void showTip(@NonNull String tip) {
        tipView.setText(tip);
    }

    @Override
    public void updateVoiceStatus(@NonNull VideoMatchManager.VoiceStatus status) {
        // Tied to this activity's lifecycle, so the observer goes away when the screen is
        // destroyed.
        status.getMutedLiveData().observe(this, value -> {
            muted = Boolean.TRUE.equals(value);
            muteView.setSelected(muted);
        });
    }

    /** The diamonds a minute of this date costs. */
    @Override
    public void showRoundTime(int sec) {
        priceView.setVisibility(View.VISIBLE);
        priceView.setText(getString(R.string.video_date_price, sec));
    }

    @Override
    protected void onDestroy() {
        // The listener is a method reference bound to this activity, so without this the manager
        // would keep the finished activity.
        VideoMatchManager.getInstance().removeListener(matchListener);
        super.onDestroy();
    }
}
