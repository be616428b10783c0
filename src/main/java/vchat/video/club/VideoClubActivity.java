/*
 * Builds the room screen and routes every button to VideoClubPresenter, which then drives the
 * screen through the VideoClubContract.View methods below. setIsMasterUser swaps the host controls
 * (coin list, coin total) for the guest controls (add time, gifts). showGuestIn and onGuestOut
 * fill and clear the small window, and onBindMaster places the host video. Resume and pause report
 * visibility to the presenter, and both back and exit go to onExitClick.
 */
package vchat.video.club;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.kevin.core.imageloader.FaceImageView;

import java.util.ArrayList;
import java.util.List;

import vchat.common.agora.VoiceEngineManager;
import vchat.common.entity.GiftBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.mvp.ForegroundActivity;
import vchat.video.R;
import vchat.video.dialog.VideoClubRechargeDialog;

/**
 * The night club room (NightClubManager.navigateToLive): the host's video fills the screen, the
 * guest on stage is in the small window with the time left. The host sees the coins earned and
 * their list; a guest can add time and send gifts. When a host's recorded clip ends, the guest is
 * offered a recharge to go on to a live host.
 */
@Route(path = "/video/club")
public class VideoClubActivity extends ForegroundActivity<VideoClubPresenter> implements VideoClubContract.View {

    private FrameLayout masterContainer;
    private View guestLayout;
    private FrameLayout guestContainer;
    private View endMask;
    private FaceImageView guestAvatar;
    private TextView guestName;
    private TextView guestGift;
    private VideoClubUserJoinAnimationItem joinItem;
    private TextView countText;
    private TextView priceText;
    private TextView coinsText;
    private View addTimeButton;
    private View giftButton;
    private View coinListButton;
    private boolean master;

    @Nullable
    @Override
    protected VideoClubPresenter createPresenter() {
        return new VideoClubPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarMode(1);
        setContentView(R.layout.activity_video_club);
        masterContainer = findViewById(R.id.master_container);
        guestLayout = findViewById(R.id.guest_layout);
        guestContainer = findViewById(R.id.guest_container);
        endMask = findViewById(R.id.end_mask);
        guestAvatar = findViewById(R.id.guest_avatar);
        guestName = findViewById(R.id.guest_name);
        guestGift = findViewById(R.id.guest_gift);
        joinItem = findViewById(R.id.join_item);
        countText = findViewById(R.id.tv_count);
        priceText = findViewById(R.id.tv_price);
        coinsText = findViewById(R.id.tv_coins);
        addTimeButton = findViewById(R.id.tv_add_time);
        giftButton = findViewById(R.id.tv_gift);
        coinListButton = findViewById(R.id.tv_coin_list);

        guestAvatar.asCircle();
        addTimeButton.setOnClickListener(v -> presenter.addTime());
        giftButton.setOnClickListener(v -> openGifts());
        coinListButton.setOnClickListener(v -> presenter.coinList());
        findViewById(R.id.tv_exit).setOnClickListener(v -> presenter.onExitClick());

        presenter.loadDiamonds();
        presenter.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility is reported on every resume and pause, not only at creation, so the presenter
        // learns each time the room goes behind another screen.
        presenter.setPageVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.setPageVisible(false);
    }

    @Override
    public void onBackPressed() {
        // Back does not call super or close anything itself; like the exit button, it asks the
        // presenter, and in this class the screen finishes only through closePage.
        presenter.onExitClick();
    }

    /** Gifts in the room go to the host (gift panel type 4). */
    private void openGifts() {
        ARouter.getInstance().build("/message/nightclubroom/gift")
                .withInt("gift_type", 4)
                .navigation(this);
    }

    @Override
    public void showGuest(UserBase user, String giftName, int cost) {
        guestAvatar.loadUrl(user.getAvatar());
        guestName.setText(user.getShowNickname());
        // An empty gift name clears the gift line; otherwise the name and cost fill the format
        // string.
        guestGift.setText(TextUtils.isEmpty(giftName) ? "" : getString(R.string.video_club_room_gift_sent, giftName, cost));
    }

    @Override
    public void showCoins(long coins) {
        coinsText.setText(getString(R.string.video_club_room_coins, (int) coins));
    }

    @Override
    public void showEndMask(boolean show) {
        endMask.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCountV(String text) {
        countText.setText(text);
    }

    @Override
    public void closePage() {
        finish();
    }

    @Override
    public void showCoinItems(List<VideoClubContract.CoinItem> items, @Nullable List<? extends GiftBean> gifts) {
        // Builds one text line per item and sums the coins into total for the title. For example,
        // items of 10 and 25 coins give a title showing 35.
        List<String> lines = new ArrayList<>();
        long total = 0;
        for (VideoClubContract.CoinItem item : items) {
            total += item.getCoin();
            // A missing sender prints as an empty name rather than failing.
            String from = item.getFromUser() != null ? item.getFromUser().getShowNickname() : "";
            // Items of type 25 use the gift line and name the gift through giftName; every other
            // type uses the time line with only the sender and the coins.
            if (item.getType() == 25) {
                lines.add(getString(R.string.video_club_room_coin_gift, from, giftName(gifts, item.getGiftId()), (int) item.getCoin()));
            } else {
                lines.add(getString(R.string.video_club_room_coin_time, from, (int) item.getCoin()));
            }
        }
        // An empty list still opens the dialog, with a single empty-state line.
        if (lines.isEmpty()) {
            lines.add(getString(R.string.video_club_room_coin_empty));
        }
        // The items get a null click listener, so the dialog only lists the lines.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.video_club_room_coin_title, (int) total))
                .setItems(lines.toArray(new String[0]), null)
                .show();
    }

    /**
     * Linear search of the loaded gifts by id. When the list is null or holds no such id, the id
     * itself is printed; for example, 17 becomes "17".
     */
    private static String giftName(@Nullable List<? extends GiftBean> gifts, int giftId) {
        if (gifts != null) {
            for (GiftBean gift : gifts) {
                if (gift.getId() == giftId) {
                    return gift.getGitfName();
                }
            }
        }
        return String.valueOf(giftId);
    }

    @Override
    public void showGuestIn(boolean isMasterUser, UserBase guest, boolean banRemoteVideo, boolean ownVideo) {
        // ownVideo picks the local camera view; otherwise the view shows the remote stream for the
        // guest's user id. Either way, the window is emptied first so only one video sits in it.
        View video = ownVideo
                ? VoiceEngineManager.getInstance().createVideoView(this)
                : VoiceEngineManager.getInstance().createVideoView(guest.getUserId());
        guestContainer.removeAllViews();
        guestContainer.addView(video, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        guestLayout.setVisibility(View.VISIBLE);
        // The end mask follows banRemoteVideo and covers the guest video when it is set.
        showEndMask(banRemoteVideo);
        // Only the host sees the join banner for the arriving guest.
        if (isMasterUser) {
            joinItem.showJoinUser(guest);
        }
    }

    @Override
    public void onGuestOut(boolean isMasterUser, UserBase guest) {
        // Both arguments are ignored: leaving always empties and hides the small window.
        guestContainer.removeAllViews();
        guestLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBindMaster(View view) {
        // A View can have only one parent, so the view is detached from any earlier container
        // first; adding it while it is still attached would throw IllegalStateException.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        masterContainer.removeAllViews();
        masterContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setPriceStage(long price) {
        priceText.setText(getString(R.string.video_club_room_price, (int) price));
    }

    @Override
    public void setIsMasterUser(boolean isMaster) {
        master = isMaster;
        // The four role-dependent controls are all set on every call, so a switch of role leaves
        // none of the other role's controls visible.
        addTimeButton.setVisibility(isMaster ? View.GONE : View.VISIBLE);
        giftButton.setVisibility(isMaster ? View.GONE : View.VISIBLE);
        coinListButton.setVisibility(isMaster ? View.VISIBLE : View.GONE);
        coinsText.setVisibility(isMaster ? View.VISIBLE : View.GONE);
    }

    /**
     * The host's clip is over: the host's profile stays, and the guest is offered a recharge to go
     * on with a live host; paying leads on (VideoClubPresenter.navigateIfReady), closing the offer
     * leaves.
     */
    @Override
    public void showMaster(UserBase user) {
        // The host video is removed, and showGuest is reused to put the host's avatar and name in
        // the info area with the gift line cleared; the small window is then emptied and hidden.
        masterContainer.removeAllViews();
        showGuest(user, "", 0);
        guestContainer.removeAllViews();
        guestLayout.setVisibility(View.GONE);
        VideoClubRechargeDialog dialog = new VideoClubRechargeDialog(user.getAvatar(),
                new VideoClubRechargeDialog.IVideoClubRecharge() {
                    // Closing only the pay list changes nothing. Showing it tells the presenter it
                    // is waiting, and dismissing the whole dialog sends the presenter to
                    // leaveOrStopPreview.
                    @Override
                    public void onPayListClosed() {
                    }

                    @Override
                    public void onPayListShown() {
                        presenter.setWaiting(true);
                    }

                    @Override
                    public void onDismiss() {
                        presenter.leaveOrStopPreview();
                    }
                });
        dialog.showDialog(getSupportFragmentManager());
    }
}
