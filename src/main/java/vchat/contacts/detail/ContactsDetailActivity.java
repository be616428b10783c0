/*
 * Builds the profile card's views in code, then asks the presenter to load the user by id or by IM
 * id. The presenter answers through showUser, showUserLoadFailed, showGifts and showLive, and only
 * the first showUser starts the gift and live lookups. userId is overwritten from each loaded
 * user, so the call and friend buttons use the real id even when the card was opened with only
 * "ry_id". Voice playback keeps at most one MediaPlayer in voicePlayer; stopVoice releases it, and
 * onPause calls stopVoice. Calls and friend requests go through extend presenters registered
 * before the main presenter is set up.
 */
package vchat.contacts.detail;

import android.app.AlertDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.innotech.deercommon.ui.FaceToolbar;
import com.kevin.core.imageloader.FaceImageView;

import java.util.List;

import vchat.common.call.CallPresenter;
import vchat.common.constant.Values;
import vchat.common.entity.LiveRoomInfo;
import vchat.common.entity.ReceiveGift;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.provider.contacts.BeFriendPresenter;
import vchat.common.widget.CommonToast;
import vchat.common.widget.UserAvatarView;
import vchat.common.widget.UserBgPreview;
import vchat.common.widget.UserNameView;

/**
 * Another user's profile card, opened with "user_id" (or "ry_id"): the user's photo wall, name,
 * ID, country and signature, the voice intro (tap to play), the gifts received and a live badge;
 * chat, video call and follow buttons, and a menu to block, remove or report the user.
 */
@Route(path = "/contacts/detail")
public class ContactsDetailActivity extends ForegroundActivity<ContactsDetailContract.Presenter>
        implements ContactsDetailContract.View {

    /**
     * 0 means no id was given; after each showUser it holds the loaded user's id.
     */
    private long userId;
    /**
     * Null until the first showUser. openChat and showMoreMenu check it, and showUser uses it to
     * tell a first load from a refresh.
     */
    private User user;
    private ContactsDetailContract.TagVoice tagVoice;
    /**
     * Non-null from a successful prepareAsync until stopVoice. A tap on the voice text stops
     * playback when this is set and starts it otherwise.
     */
    private MediaPlayer voicePlayer;

    private UserBgPreview wall;
    private UserAvatarView avatar;
    private UserNameView name;
    private TextView idText;
    private TextView countryText;
    private FaceImageView flag;
    private TextView signature;
    private TextView voiceText;
    private TextView liveText;
    private TextView giftsText;
    private Button followButton;
    private Button addFriendButton;

    @Nullable
    @Override
    protected ContactsDetailContract.Presenter createPresenter() {
        return new ContactsDetailPresenter();
    }

    @Override
    protected void onPrePresenterInit() {
        super.onPrePresenterInit();
        // Registered here so getExtendPresenter can find them from the click handlers built in
        // onCreate.
        registerExtendPresenter(new CallPresenter());
        registerExtendPresenter(new BeFriendPresenter<>());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 is the default when the extra is absent, and it is treated as "no user id" below.
        userId = getIntent().getLongExtra("user_id", 0L);
        String ryId = getIntent().getStringExtra("ry_id");

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(root);
        FaceToolbar toolbar = new FaceToolbar(this);
        toolbar.setLeftImage(vchat.contacts.R.drawable.icon_back_shadow);
        toolbar.setOnLeftClickListener(v -> finish());
        toolbar.setRightText(getString(vchat.contacts.R.string.detail_more));
        // The menu does nothing until a user is loaded, because showMoreMenu returns while user is
        // null.
        toolbar.setOnRightClickListener(v -> showMoreMenu());
        root.addView(toolbar);
        wall = new UserBgPreview(this);
        wall.setPadding(dp(16), 0, dp(16), dp(8));
        root.addView(wall);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(8), dp(16), dp(8));
        avatar = new UserAvatarView(this);
        header.addView(avatar, new LinearLayout.LayoutParams(dp(64), dp(64)));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        name = new UserNameView(this);
        name.setTextSize(18);
        texts.addView(name);
        idText = new TextView(this);
        texts.addView(idText);
        LinearLayout countryRow = new LinearLayout(this);
        countryRow.setGravity(Gravity.CENTER_VERTICAL);
        flag = new FaceImageView(this);
        countryRow.addView(flag, new LinearLayout.LayoutParams(dp(16), dp(16)));
        countryText = new TextView(this);
        countryText.setPadding(dp(4), 0, 0, 0);
        countryRow.addView(countryText);
        texts.addView(countryRow);
        header.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        liveText = new TextView(this);
        liveText.setText(vchat.contacts.R.string.detail_live_now);
        liveText.setTextColor(0xFFFD4109);
        liveText.setVisibility(View.GONE);
        header.addView(liveText);
        root.addView(header);

        signature = addText(root);
        voiceText = addText(root);
        voiceText.setVisibility(View.GONE);
        voiceText.setOnClickListener(v -> playVoice());
        giftsText = addText(root);

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(dp(12), dp(12), dp(12), dp(12));
        Button chat = addButton(actions, vchat.contacts.R.string.detail_chat);
        chat.setOnClickListener(v -> openChat());
        Button call = addButton(actions, vchat.contacts.R.string.detail_video_call);
        // Reads userId at tap time, so before the load answers it is the intent's id, or 0.
        call.setOnClickListener(v -> getExtendPresenter(CallPresenter.class)
                .callVideoByUid(userId, false, 0, null, "profile"));
        followButton = addButton(actions, vchat.contacts.R.string.detail_follow);
        // The presenter decides whether this follows or unfollows.
        followButton.setOnClickListener(v -> presenter.toggleFollow());
        // A stranger is asked to be friends through the request-note screen.
        addFriendButton = addButton(actions, vchat.contacts.R.string.video_date_add_friend);
        addFriendButton.setOnClickListener(v -> getExtendPresenter(BeFriendPresenter.class)
                .openRequestFriendIfNeeded(userId, 0));
        root.addView(actions);
        setContentView(scroll);

        // With no user_id the presenter gets null and looks the user up by IM id. For example, an
        // intent with only ry_id "abc" leads to loadUser(null, "abc").
        presenter.loadUser(userId != 0L ? Long.valueOf(userId) : null, ryId);
    }

    private TextView addText(LinearLayout root) {
        TextView text = new TextView(this);
        text.setPadding(dp(16), dp(6), dp(16), dp(6));
        root.addView(text);
        return text;
    }

    private Button addButton(LinearLayout row, int textRes) {
        Button button = new Button(this);
        button.setText(textRes);
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    private void openChat() {
        // A chat needs the user's IM id, so a tap before the load, or for a user without one, is
        // ignored.
        if (user == null || TextUtils.isEmpty(user.ryId)) {
            return;
        }
        ARouter.getInstance().build("/message/conversation/detail")
                .withString("targetId", user.ryId)
                .withInt("type", Values.CONVERSATION_PRIVATE)
                .navigation(this);
    }

    private void showMoreMenu() {
        if (user == null) {
            return;
        }
        // Friendship is read once, when the menu opens, and the click handler uses that value.
        boolean friend = UserBase.isOwnerFriend(user.relation);
        new AlertDialog.Builder(this)
                .setItems(new CharSequence[]{getString(vchat.contacts.R.string.detail_block),
                        getString(vchat.contacts.R.string.detail_remove),
                        getString(vchat.contacts.R.string.detail_report)}, (dialog, which) -> {
                    // which is the index of the picked row: 0 is block, 1 is remove, and anything
                    // else is report.
                    if (which == 0) {
                        presenter.toggleBlock();
                    } else if (which == 1) {
                        // For someone who is not a friend, "remove" does nothing, and the dialog
                        // still closes.
                        if (friend) {
                            presenter.removeContact();
                        }
                    } else {
                        presenter.reportUser();
                    }
                })
                .show();
    }

    /** Plays the voice intro from its address; a second tap stops it. */
    private void playVoice() {
        // A second tap while a player exists stops it instead of starting another one.
        if (voicePlayer != null) {
            stopVoice();
            return;
        }
        if (tagVoice == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            // The source is the intro's address. setDataSource can throw, and the catch below
            // releases the player then.
            player.setDataSource(tagVoice.getSound());
            player.setOnCompletionListener(mp -> stopVoice());
            player.setOnPreparedListener(mp -> {
                // Only the player still held in voicePlayer may start, so one that stopVoice has
                // already dropped never plays.
                if (mp == voicePlayer) {
                    mp.start();
                }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                if (mp == voicePlayer) {
                    stopVoice();
                    CommonToast.show(getString(vchat.contacts.R.string.detail_voice_failed));
                }
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener afterwards.
                return true;
            });
            player.prepareAsync();
            // The player is stored only after prepareAsync returns. If anything above throws,
            // voicePlayer stays null and the catch frees the local player.
            voicePlayer = player;
        } catch (Exception e) {
            player.release();
            CommonToast.show(getString(vchat.contacts.R.string.detail_voice_failed));
        }
    }

    private void stopVoice() {
        if (voicePlayer != null) {
            // Releasing frees the player's resources, and setting the field to null lets the next
            // tap start a new player.
            voicePlayer.release();
            voicePlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops any playing or preparing intro.
        stopVoice();
    }

    @Override
    public void showUser(ContactsDetailContract.Item item) {
        // This must be read before user is overwritten on the next line.
        boolean first = user == null;
        user = item.getUser();
        // Keeps userId in step with the loaded user, which matters when the card was opened by IM
        // id.
        userId = user.userId;
        tagVoice = item.getTagVoice();
        wall.bindUser(user, getSupportFragmentManager());
        avatar.setUser(user);
        name.bindUser(user, 0xFF212121);
        // For example, nickId "123" gives "ID:123", and a null nickId gives "ID:".
        idText.setText("ID:" + (user.nickId == null ? "" : user.nickId));
        // With no known country, the flag and country text keep whatever an earlier bind put
        // there.
        if (item.getCountry() != null) {
            flag.loadImage(item.getCountry().getFlag());
            countryText.setText(item.getCountry().getName());
        }
        signature.setText(TextUtils.isEmpty(user.profile) ? "" : user.profile);
        if (tagVoice != null) {
            voiceText.setVisibility(View.VISIBLE);
            // The tag's name and the intro's length in seconds fill the format string.
            voiceText.setText(getString(vchat.contacts.R.string.detail_voice, tagVoice.getTag().getName(), tagVoice.getDuration()));
        } else {
            voiceText.setVisibility(View.GONE);
        }
        // The label follows the same friend check that the menu uses for "remove".
        followButton.setText(UserBase.isOwnerFriend(user.relation)
                ? vchat.contacts.R.string.detail_unfollow : vchat.contacts.R.string.detail_follow);
        // Looking at one's own card leaves nothing to follow or call.
        boolean self = UserManager.getInstance().getUser() != null && UserManager.getInstance().getUser().userId == userId;
        // self is false when nobody is logged in, so the follow button stays enabled then.
        followButton.setEnabled(!self);
        // Hidden on one's own card and for users who are already friends.
        addFriendButton.setVisibility(self || UserBase.isOwnerFriend(user.relation) ? View.GONE : View.VISIBLE);
        // Gifts and the live state are fetched only on the first load; later showUser calls only
        // rebind the views.
        if (first) {
            presenter.loadGiftStats();
            presenter.getLive(userId);
        }
    }

    @Override
    public void showUserLoadFailed() {
        // Nothing has been shown yet, so the card closes after the toast.
        CommonToast.show(getString(vchat.contacts.R.string.detail_load_failed));
        finish();
    }

    @Override
    public void showGifts(List<? extends ReceiveGift> gifts) {
        // An empty list shows the "no gifts" text instead of a heading with no lines under it.
        if (gifts.isEmpty()) {
            giftsText.setText(vchat.contacts.R.string.detail_no_gifts);
            return;
        }
        StringBuilder text = new StringBuilder(getString(vchat.contacts.R.string.detail_gifts));
        for (ReceiveGift gift : gifts) {
            // Each gift adds one line, for example a gift named "Rose" with count 3 appends
            // "\nRose x3".
            text.append('\n').append(gift.name).append(" x").append(gift.count);
        }
        giftsText.setText(text);
    }

    @Override
    public void showLive(LiveRoomInfo info) {
        // A null info or a room id of 0 hides the badge.
        liveText.setVisibility(info != null && info.getRoomId() != 0 ? View.VISIBLE : View.GONE);
    }

    private int dp(int value) {
        // Converts dp to pixels by truncating, for example 16 at density 2.75 gives 44.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
