/*
 * Shows the live show the user is in: the host's video in a full-size container, the host's avatar
 * and name, the price, the timer and the diamond balance. In onCreate, the page turns auto play on
 * only for viewers, then asks the presenter for the balance and the current show. After that, the
 * presenter's callbacks fill the views. Running out of diamonds, having no show left, the leave
 * button and the back key all go through leave(), which exits the show in the background before
 * the page finishes.
 */
package vchat.video.live;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.kevin.core.imageloader.FaceImageView;

import java.util.List;

import vchat.common.greendao.user.UserBase;
import vchat.common.live.LiveShowManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.util.TimeUtil;
import vchat.common.widget.CommonToast;
import vchat.video.R;
import vchat.video.club.VideoClubContract;
import vchat.video.v2.FaceVideo2Contract;

/**
 * A live show (LiveShowManager.enterRoom): the host's video, the show's price and the viewer's
 * paid time. Viewers move on to the next show by hand, or by themselves when the host ends it;
 * leaving leaves the show (a host ends it).
 */
@Route(path = "/video/live_room")
public class LiveRoomActivity extends ForegroundActivity<LiveRoomPresenter> implements VideoLiveShowContract.View {

    private FrameLayout masterContainer;
    private FaceImageView avatarView;
    private TextView nameText;
    private TextView priceText;
    private TextView timerText;
    private TextView balanceText;
    private TextView stateText;

    @Nullable
    @Override
    protected LiveRoomPresenter createPresenter() {
        return new LiveRoomPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarMode(1);
        setContentView(R.layout.activity_live_room);
        masterContainer = findViewById(R.id.master_container);
        avatarView = findViewById(R.id.iv_avatar);
        nameText = findViewById(R.id.tv_name);
        priceText = findViewById(R.id.tv_price);
        timerText = findViewById(R.id.tv_timer);
        balanceText = findViewById(R.id.tv_balance);
        stateText = findViewById(R.id.tv_state);
        avatarView.asCircle();

        // The user is the host when the show's creator id equals the logged-in user's id. A host
        // gets neither the next button nor auto play.
        boolean host = LiveShowManager.Companion.getInstance().getCreatorId()
                == UserManager.getInstance().getUser().userId;
        View next = findViewById(R.id.tv_next);
        next.setVisibility(host ? View.GONE : View.VISIBLE);
        next.setOnClickListener(v -> presenter.loadNextPage());
        findViewById(R.id.tv_leave).setOnClickListener(v -> leave());

        presenter.setAutoPlay(!host);
        presenter.loadVip();
        presenter.loadInitial();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    private void leave() {
        // release is called before finish, so the show is still exited while the page closes.
        presenter.release();
        finish();
    }

    @Override
    public void onBalanceChanged(long balance) {
        balanceText.setText(getString(R.string.live_show_list_balance, (int) balance));
    }

    /** The show started (isCalling) with its host, or the viewer ran out of diamonds. */
    @Override
    public void onCallStateChanged(boolean isCalling, @Nullable UserBase master, long duration, long balance) {
        if (master != null) {
            avatarView.loadUrl(master.getAvatar());
            nameText.setText(master.getShowNickname());
        }
        // The presenter passes false only when a minute's charge fails. The page then leaves,
        // which also exits the show.
        if (!isCalling) {
            CommonToast.show(getString(R.string.live_room_out_of_diamonds));
            leave();
        }
    }

    @Override
    public void onTimerTick(long duration, long time) {
        // duration is the elapsed seconds, formatted by TimeUtil, and time is the whole seconds of
        // paid time left. For example, 75 and 42 show 75 seconds elapsed and 42 left. The
        // presenter passes 0 for a host.
        timerText.setText(getString(R.string.live_room_timer, TimeUtil.formatDuration(duration), (int) time));
    }

    @Override
    public void showCoinItems(List<VideoClubContract.CoinItem> coins) {
    }

    @Override
    public void onPriceLoaded(long price) {
        priceText.setText(getString(R.string.live_show_list_price, (int) price));
    }

    @Override
    public void onBindMaster(View view) {
        // Android will not add a view that already has a parent, so a view still attached
        // elsewhere (for example, from an earlier bind) is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        masterContainer.removeAllViews();
        masterContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A newly bound host video hides the ended-show label that onHostLeft may have shown.
        stateText.setVisibility(View.GONE);
    }

    @Override
    public void onRefreshDone() {
        stateText.setVisibility(View.GONE);
    }

    @Override
    public void onFollowChanged(boolean followed, UserBase master) {
    }

    @Override
    public void onUserClicked(boolean followed, UserBase user, View view, boolean isMaster) {
    }

    /** No show is left to watch. */
    @Override
    public void showEmpty() {
        CommonToast.show(getString(R.string.live_room_no_more));
        leave();
    }

    @Override
    public void onMessageReceived(FaceVideo2Contract.MessageData msg) {
    }

    @Override
    public void onStreamChanged(boolean hasStream, UserBase user) {
    }

    @Override
    public void onHostLeft() {
        // Reached when auto play is off, which here means the host. The video is removed, and the
        // ended label stays until the page is left.
        masterContainer.removeAllViews();
        stateText.setText(R.string.live_room_ended);
        stateText.setVisibility(View.VISIBLE);
    }
}
