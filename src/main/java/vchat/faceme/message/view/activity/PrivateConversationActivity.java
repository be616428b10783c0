/*
 * Runs a one-to-one chat screen. It reads the target id from the intent or a scheme URI and asks
 * its presenter for the target user. setUserInfo then requests charge info on the first load,
 * showRecharge requests invite-friend info, and showInviteFriend may start a one-shot video call.
 * Helper presenters for friend requests, SVGA gift animation, calls and a countdown are registered
 * before the main presenter starts. The targetUser, chargeInfo and liveRoomInfo fields are filled
 * by these callbacks and read by the call, gift and toolbar code. EventBus handlers on the main
 * thread reload charge, user or invite data when other screens report changes.
 */
package vchat.faceme.message.view.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.StringUtils;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.utils.ToastUtil;
import com.kevin.core.utils.LogUtil;
import com.opensource.svgaplayer.SVGAVideoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

import vchat.common.analytics.Analytics;
import vchat.common.call.CallContract;
import vchat.common.call.CallPresenter;
import vchat.common.constant.Values;
import vchat.common.entity.ChargeInfo;
import vchat.common.entity.GiftBean;
import vchat.common.entity.LiveRoomInfo;
import vchat.common.entity.ProductInfo;
import vchat.common.event.ContactsChangeEvent;
import vchat.common.event.ConversationMsgEvent;
import vchat.common.event.DeleteFriendEvent;
import vchat.common.event.GetRewardEvent;
import vchat.common.event.InVoiceRoomHintEvent;
import vchat.common.event.InviteUserChangeEvent;
import vchat.common.event.NessageBtnRequestedEvent;
import vchat.common.event.UpdateChargeInfoEvent;
import vchat.common.event.UserBeFriendEvent;
import vchat.common.event.UserChangeEvent;
import vchat.common.event.UserChargeInfoChangeEvent;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.im.ImGiftBean;
import vchat.common.greendao.invitefriend.InviteFriendBean;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.ContactUpdateManager;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.MessageDiamondManager;
import vchat.common.manager.SchemeManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipChangeEvent;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundView;
import vchat.common.player.SvgaPlayPresenter;
import vchat.common.player.SvgaPlayerContract;
import vchat.common.player.SvgaQueuePlayer;
import vchat.common.presenter.CountDownContract;
import vchat.common.presenter.CountDownPresenter;
import vchat.common.provider.contacts.BeFriendPresenter;
import vchat.common.video.VideoMatchManager;
import vchat.common.voice.manager.RoomManager;
import vchat.common.widget.CommonToast;
import vchat.common.widget.dialog.AddFriendDialog;
import vchat.common.widget.dialog.DialogBtnListener;
import vchat.common.widget.dialog.MsgToVipDialog;
import vchat.common.widget.dialog.NoFreeMessageDialog;
import vchat.common.widget.dialog.RechargeDiamondsDialog;
import vchat.common.widget.dialog.RoomPayListDialog;
import vchat.common.widget.dialog.TipsDialog;
import vchat.common.widget.dialog.VipExpireDialog;
import vchat.faceme.message.R;
import vchat.faceme.message.model.MessageModleImpl;
import vchat.faceme.message.provider.messageprovider.ConversationProvider;
import vchat.faceme.message.presenter.PrivateConversationPresenterImpl;
import vchat.faceme.message.view.iv.IPrivateConView;
import vchat.faceme.message.view.iv.ISendGift;

/**
 * Registered with ARouter under this path, so other screens open it by path rather than by class.
 */
@Route(path = "/message/conversation/detail")
public class PrivateConversationActivity extends ConversationActivity<PrivateConversationPresenterImpl>
        implements IPrivateConView, ForegroundView, ISendGift, SvgaPlayerContract.View, CallContract.View,
        CountDownContract.View {


    /**
     * Set only in setUserInfo and null until then, so the call, live and event paths test it
     * before use.
     */
    User targetUser;        // 数据库获取， 有可能为null
    /**
     * Read from the "key_gift" extra only when autoSendGift is set, and sent once from
     * showRecharge.
     */
    GiftBean pendingGift; // 等待发送的礼物
    /**
     * Taken from the "conversation_message" extra, sent on the next showRecharge, then cleared so
     * it goes out once.
     */
    private String pendingMessage;
    /**
     * Created in initViews, attached to the window on the first showVideo, detached by
     * removeSvgaView when its queue finishes.
     */
    SvgaQueuePlayer svgaPlayer;//  播放礼物的动效
    ConstraintLayout freeMessageLayout;//包含免费剩余信息的布局
    AppCompatTextView freeMessageTitle;//免费剩余信息的标题
    AppCompatButton subscribeFreeButton;
    /**
     * Latest value passed to showRecharge, handed to the call presenter and the VIP dialog; null
     * until the first showRecharge.
     */
    private ChargeInfo chargeInfo;//收费信息
    /**
     * Set by showLiveRoom and cleared when a call starts or ends; while set and the target is
     * live, startCall goes to the live VIP check.
     */
    LiveRoomInfo liveRoomInfo;

    /**
     * Read from the intent and used once in showInviteFriend, which resets it to false whether or
     * not a call starts.
     */
    boolean autoCallVideo = false;//进入后是否自动发起视频
    boolean autoSendGift = false;
    /**
     * False for 1500 ms after a call starts (see resetCallCooldown), and startCall returns early
     * during that time, so repeated taps start no second call.
     */
    boolean callEnabled = true;

    /**
     * Replaced by the "call_from" extra only when that extra is non-empty; only the automatic
     * video call uses it, and manual calls pass "0".
     */
    String callFrom = null;

    /**
     * Despite its name, shows the contact-load-failure toast and closes the screen.
     */
    @Override
    public void hideGiftPanel() {
        ToastUtil.show(this, getString(R.string.message_get_contact_failed));
        finish();
    }

    /**
     * VIP state is refreshed for every gift sent. The gift message is appended here only when the
     * receiver's ryId equals this chat's targetId, so an empty ryId or another receiver adds
     * nothing to this list.
     */
    @Override
    public void showGiftSent(GiftBean giftBean, long giftId, String ryId) {
        VipManager.Companion.getInstance().refresh();
        if (!TextUtils.isEmpty(ryId) && targetId.equals(ryId)) {
            getPresenter2().sendGiftMessage(conversationType, targetId, getConversationId(), giftBean, adapter,
                    layoutManager, messages);
        }
    }

    /**
     * Starts a voice call to the loaded target with "0" as the call source.
     */
    @Override
    public void dismissPanel() {
        startCall(ImCallMessageBean.CallType.CALL_VOICE, targetUser, "0");
    }

    /**
     * Starts a video call to the loaded target with "0" as the call source.
     */
    @Override
    public void showPanel() {
        startCall(ImCallMessageBean.CallType.CALL_VIDEO, targetUser, "0");
    }

    @Override
    public void onCallClick(UserBase user, ImCallMessageBean.CallType callType) {
        startCall(callType, user, "0");
    }

    @Override
    public UserBase getTargetUser() {
        if (targetUser != null) {
            return targetUser;
        } else {
            return null;
        }
    }

    /**
     * Checks run in this order: the cooldown gate, then system user or null user (no call), then
     * the live room, which takes priority over callType. Example: target live, liveRoomInfo set,
     * callType voice → live VIP check with that room's id and price, not a voice call. Otherwise
     * video or voice is chosen by callType, and each starts the cooldown once the presenter
     * reports the call start.
     */
    private void startCall(ImCallMessageBean.CallType callType,UserBase baseUser, String from) {
        if (!callEnabled) {
            return;
        }
        if (!isSystemUser() && baseUser != null) {
            if (isTargetLive() && liveRoomInfo != null) {
                getExtendPresenter(CallPresenter.class).requestLiveVipCheck(liveRoomInfo.getRoomId(),
                        liveRoomInfo.getPrice());
            } else if (callType == ImCallMessageBean.CallType.CALL_VIDEO) {
                getExtendPresenter(CallPresenter.class).callVideo2(baseUser, chargeInfo,
                        new CallPresenter.ICallAction() {
                            @Override
                            public void onCallStart() {
                                resetCallCooldown();
                            }
                        }, from);
            } else {
                getExtendPresenter(CallPresenter.class).callVoice(baseUser, chargeInfo,
                        new CallPresenter.ICallAction() {
                            @Override
                            public void onCallStart() {
                                resetCallCooldown();
                            }
                        }, from);
            }
        }
    }

    /**
     * Shown when a voice-room hint arrives during video matching; confirming stops the match
     * through the presenter.
     */
    private void showVideoMatchingDialog() {
        TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
        builder.setContent("");
        builder.setContent(KlCore.getContext().getString(R.string.you_are_in_video_matching));
        builder.setConfirmText(R.string.ok);
        builder.setCancelText(R.string.no);
        builder.setConfirmListener(new DialogBtnListener<TipsDialog>() {
            @Override
            public boolean onClick(@NonNull TipsDialog dialog, View view) {
                getPresenter2().stopVideoMatch();
                return false;
            }
        });
        builder.build(this).show();
    }

    /**
     * False while targetUser is null, so before the user loads startCall never takes the live
     * branch.
     */
    private boolean isTargetLive() {
        return targetUser != null && targetUser.isLive();
    }

    /**
     * A target counts as a system user when the uid lookup finds a system user entry; false while
     * targetUser is null.
     */
    private boolean isSystemUser() {
        return targetUser != null && User.getSystemUserByUid(targetUser.getUserId()) != null;
    }

    /**
     * 向targetUser 发送 礼物
     *
     * @param giftBean
     */
    private void sendGiftToTarget(GiftBean giftBean) {
        // Needs targetUser to be set. Called from the gift guide listener installed in
        // setGiftList.
        sendGift(targetUser.getRyId(), giftBean, targetUser.getUserId());
    }

    @Override
    public void sendGift(String ryId, GiftBean giftBean, long userId) {
        LogUtil.log("targetId=" + ryId + "userId=" + userId + "giftBean=" + giftBean.getGiftUrl());
        // The conversation id passed here is the targetUser object (see getConversationId); the
        // fixed 3 is forwarded unchanged.
        getPresenter2().sendGift(getConversationId(), giftBean, 3, userId, ryId);
    }

    private void startCountDown() {
        // Fixed 15 passed to the timer; its finish callback, onCountDownFinish, stops the live
        // preview.
        getExtendPresenter(CountDownPresenter.class).startTimer(15);
    }

    /**
     * Same request as onAddFriendClick but without the null check, so it relies on the
     * AddFriendDialog having been built with a non-null targetUser.
     */
    private void addFriendAction() {
        getExtendPresenter(BeFriendPresenter.class).sendFriendRequest(targetUser.getUserId(), null, 4);
    }

    private void onAddFriendClick(View view) {
        if (targetUser != null) {
            getExtendPresenter(BeFriendPresenter.class).sendFriendRequest(targetUser.getUserId(), null, 4);
        }
    }

    /**
     * Sends a greeting picked by the presenter as an ordinary text message, so it goes through the
     * same send path as typed text.
     */
    private void onHelloClick(View view) {
        sendTextMessage(getPresenter2().randomGreeting());
    }

    /**
     * Kotlin-style callback from the live face view: records the click event, then asks the call
     * presenter for the live VIP check with the room id and price the view was given in
     * showLiveRoom.
     */
    private Unit startVideoCall(Long price, Long roomId) {
        // 调用视频
        LogUtil.debug("wenbo_live", "toVideo");
        Analytics.getInstance().trackClick("713");
        getExtendPresenter(CallPresenter.class).requestLiveVipCheck(roomId, price);
        return null;
    }

    private void onTaskCenterClick(View view) {
        // 跳转到任务中心
        LocalH5Provider.getInstance().openTaskCenter(this, "","3");
    }

    /**
     * WindowManager.removeView throws for a view that is not attached, so the parent check keeps a
     * second finish callback harmless.
     */
    private void removeSvgaView() {
        if (svgaPlayer.getParent() != null) {
            getWindowManager().removeView(svgaPlayer);
        }
    }

    /**
     * Friends get toolbar style 2, which hides the add-friend button. A missing user or a
     * non-friend gets style 1, which shows it. Call buttons are re-enabled in every case.
     */
    private void updateFriendState() {
        if (targetUser != null && targetUser.isOwnerFriend()) {
            initToolBarStyle(2);
        } else if (targetUser != null && targetUser.isOwnerFriend()) {
            initToolBarStyle(2);
        } else {
            initToolBarStyle(1);
        }
        controlPanel.setCallButtonsEnabled(true);
    }

    /**
     * The Handler binds to the calling thread's looper and flips the flag back after 1500 ms; a
     * second call start within that time posts another reset.
     */
    private void resetCallCooldown() {
        callEnabled = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callEnabled = true;
            }
        }, 1500);
    }


    /**
     * The bar shows only when charge info exists, the user is not VIP and diamonds are below the
     * per-message charge. Example: diamond 5, charge 10, not VIP, free count 3 → visible with "my
     * free message 3". With free count 0, the used-up text shows during free time; otherwise the
     * bar is hidden. Null info or VIP → hidden.
     */
    private void updateFreeMessageBar(ChargeInfo chargeInfo) {
        boolean canUseFree = MessageDiamondManager.isFreeTime();
        //判断用户是否是vip，用户是否拥有足够钻石
        if (chargeInfo != null && !chargeInfo.isVip()
                && chargeInfo.getDiamond() < chargeInfo.getNormal_message_charge_num()) {
            freeMessageLayout.setVisibility(View.VISIBLE);
            if (chargeInfo.getFreeMessageCount() > 0) {
                freeMessageTitle.setText(getString(R.string.my_free_message) + " " + String.valueOf(chargeInfo.getFreeMessageCount()));
            } else {
                if (canUseFree) {
                    freeMessageTitle.setText(getString(R.string.free_chance_useup));
                }else{
                    //没有免费次数； 隐藏整个免费消息布局
                    freeMessageLayout.setVisibility(View.GONE);
                }
            }
            // The listener is set again each time the bar is shown; it opens the become-VIP page
            // from config with source "19" forwarded as is.
            subscribeFreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocalH5Provider.getInstance().openUrl(PrivateConversationActivity.this, ConfigManager.getInstance().getConfig().h5.become_vip,
                            "19");
                }
            });
        } else {
            freeMessageLayout.setVisibility(View.GONE);
        }
    }


    private void bindListeners() {
        // Lambdas defer to private handlers; the live view callback passes price and room id back
        // to startVideoCall.
        sayHelloText.setOnClickListener(view -> onHelloClick(view));
        liveFaceView.setOnVideoClickListener((price, roomId) -> startVideoCall(price, roomId));
    }

    /**
     * Runs only when no load is in progress and canLoadMore is set. It clears canLoadMore first,
     * so later sends skip the check while the flag stays false. The incoming-message check also
     * needs sendingEnabled.
     */
    private void resumeAfterSend() {
        if (!loading && canLoadMore) {
            canLoadMore = false;
            // 检查末尾是否有对方发来的消息
            if (sendingEnabled) {
                getPresenter2().checkHasIncomingMessage(messages, true);
            }
        }
    }

    /**
     * Picks the video or the voice insufficient-balance hint; "1" is forwarded unchanged to
     * MessageDiamondManager.
     */
    private void showInsufficientHint(boolean isVideo) {
        if (isVideo) {
            MessageDiamondManager.showVideoInsufficient(this, vchat.common.R.string.videocall_insufficient_hint, "1");
        } else {
            MessageDiamondManager.showVoiceInsufficient(this, vchat.common.R.string.voicecall_insufficient_hint, "1");
        }
    }
    /**
     * needMoney goes to the recharge dialog. Picking a product opens the pay list, and the same 65
     * is passed there as a string.
     */
    private void showRechargeDialog(long needMoney) {
        RechargeDiamondsDialog.Companion.show(getSupportFragmentManager(), 65, needMoney, new RechargeDiamondsDialog.IRecharge() {
            @Override
            public void onProductSelected(@NotNull ProductInfo productInfo) {
                RoomPayListDialog payListDialog = new RoomPayListDialog(productInfo, String.valueOf(65));
                payListDialog.showDialog(getSupportFragmentManager());
            }
        });
    }
    /**
     * Reading a chargeable message ends the greeting prompt and the gift guide, so both the
     * say-hello view and the gift countdown stop. getContent must be non-null because of the log
     * line.
     */
    @Override
    void onMessageRead(DisplayMessage displayMessage) {
        LogUtil.debug("wenbo", "content==" + displayMessage.getContent().toString());
        if (getPresenter2().isChargeableMessage(displayMessage)) {

            hideSayHello();

            giftGuideView.cancel();
            getPresenter2().cancelCountDown();
        }

    }

    @Override
    void clearEmptyState() {

    }


    /**
     * The base views are built first, then the free-message views are looked up. The SVGA player
     * is created here, and its finish callback detaches it from the window.
     */
    @Override
    protected void initViews() {
        super.initViews();
        freeMessageLayout = (ConstraintLayout) findViewById(R.id.free_message_layout);
        freeMessageTitle = (AppCompatTextView) findViewById(R.id.subcribetofree_title);
        AppCompatTextView freeMessageCount = (AppCompatTextView) findViewById(R.id.subcribetofree_count);
        subscribeFreeButton = (AppCompatButton) findViewById(R.id.subscribetofree_btn);
        svgaPlayer = new SvgaQueuePlayer(this, null);
        svgaPlayer.setCallBack(new SvgaQueuePlayer.CallBack() {
            @Override
            public void onAllFinished() {
                // 全部播放结束
                removeSvgaView();
            }
        });
        bindListeners();

    }

    /**
     * The presenter receives this activity as its view and a model built on the same context.
     */
    @Override
    @Nullable
    protected PrivateConversationPresenterImpl createPresenter() {
        MessageModleImpl messageModle = new MessageModleImpl(this);
        PrivateConversationPresenterImpl presenter = new PrivateConversationPresenterImpl(this, messageModle);
        return presenter;
    }

    /**
     * The helper presenters are registered before the base init runs, so later getExtendPresenter
     * lookups for these classes find them.
     */
    @Override
    protected void onPrePresenterInit() {
        registerExtendPresenter(new BeFriendPresenter<>());
        registerExtendPresenter(new SvgaPlayPresenter());
        registerExtendPresenter(new CallPresenter());
        //随机礼物倒计时
        registerExtendPresenter(new CountDownPresenter());
        super.onPrePresenterInit();
    }


    /**
     * Shows the message-to-VIP dialog with the current target and this activity's chargeInfo,
     * which is null before the first showRecharge.
     */
    @Override
    public void clearInput() {
        MsgToVipDialog msgToVipDialog = new MsgToVipDialog(getTargetUser(), chargeInfo);
        msgToVipDialog.showDialog(getSupportFragmentManager());
    }


    /**
     * Uses the value as the amount passed to the recharge dialog, after an insufficient-diamond
     * toast.
     */
    @Override
    public void onRemainingTimeChanged(long time) {
        CommonToast.show(getString(R.string.diamond_insufficent1));
        showRechargeDialog(time);
    }


    /**
     * Read from the presenter, not from the chargeInfo field; showRecharge and
     * updateChargeInfoEvent update the two separately.
     */
    @Override
    public ChargeInfo getChargeInfo() {
        return getPresenter2().getChargeInfo();
    }

    @Override
    public void scrollToPosition(int targetPosition) {
        // Only marks the adapter's selected index; there is no scroll call here.
        adapter.setSelectedIndex(targetPosition);
    }

    @Override
    public void showEmpty() {
        super.showEmpty();
    }

    /**
     * Shows the VIP-expired dialog with argument 2 instead of changing any loading state.
     */
    @Override
    public void hideLoading() {
        VipExpireDialog vipExpireDialog = new VipExpireDialog(2);
        vipExpireDialog.showDialog(getSupportFragmentManager());
    }

    @Override
    public void updateMessage(DisplayMessage message, int position) {
        super.updateMessage(message, position);
    }

    @Override
    public void notifyMessageRemoved(int messageIndex) {
        super.notifyMessageRemoved(messageIndex);
    }

    @Override
    public void appendMessages(List<DisplayMessage> messages) {
        super.appendMessages(messages);
    }

    /**
     * Needs a non-null user. Sending is enabled only when the target's sex differs from the
     * current user's. For example, two users with the same value get false, and the
     * incoming-message checks in scrollAfterLoad and resumeAfterSend are skipped.
     */
    @Override
    public void setUserInfo(User user) {
        LogUtil.debug("kevin_conversation", "get contactinfo success");
        targetUser = user;
        sendingEnabled = user.getSex() != UserManager.getInstance().getUser().getSex();

        // On the first load the presenter fetches VIP and charge info and gets the user; when
        // charge info arrives, showRecharge continues the chain.
        if (firstLoad) {
            // firstLoad 才需要
            getPresenter2().loadVipInfo();
            getPresenter2().loadChargeInfo(targetUser.getUserId());
            getPresenter2().setUserBase(targetUser);
        }


        userNameView.setText(targetUser.getShowRemarkName());
        userNameView.bindUser(targetUser, ContextCompat.getColor(KlCore.getContext(), R.color.common_text_color_main));
        toolBar.getLeftTitleImage().setVisibility(View.VISIBLE);
        toolBar.getLeftTitleImage().setOnlineUser(targetUser);
        toolBar.getMyLevelView().setMeLevel(targetUser.getLevel());
        sayHelloText.setText(StringUtils.getString(R.string.say_hello_to, targetUser.getShowRemarkName()));
        // 如果被列入黑名单，
        if (targetUser.isBlock()) {
            toolBar.getLeftTipImage().setVisibility(View.VISIBLE);
            toolBar.getLeftTipImage().setImageResource(R.mipmap.block_icon);
        } else {
            toolBar.getLeftTipImage().setVisibility(View.GONE);
        }
        // Both the name and the avatar open the contact detail route with the target's user_id.
        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Postcard postcard = ARouter.getInstance().build("/contacts/detail");
                postcard.withLong("user_id", targetUser.getUserId());
                postcard.navigation();
            }
        });
        toolBar.getLeftTitleImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Postcard postcard = ARouter.getInstance().build("/contacts/detail");
                postcard.withLong("user_id", targetUser.getUserId());
                postcard.navigation();
            }
        });

        // Switched before loadInitialMessages and adapter.setTarget, so both use the system
        // conversation type.
        if (isSystemUser()) {
            conversationType = Values.CONVERSATION_SYSTEM;
        }

        // loadDraft here refreshes the toolbar friend button, because it is overridden below to do
        // that.
        loadInitialMessages();
        loadDraft();
        adapter.setTarget(user, conversationType);

        // Asks the contact manager to refresh the target only on the first load, so a user reload
        // triggered by events does not repeat it.
        if (firstLoad) {
            ContactUpdateManager.getInstance().refreshUserIfStale(targetUser, null);
        }

        // Records the open chat's ryId with the conversation provider.
        ConversationProvider.getInstance().setCurrentTargetId(targetUser.getRyId());

    }

    /**
     * Stores the info and updates the free-message bar and control panel before any pending send,
     * so those sends see current charges. Then the one-shot gift and message go out and
     * invite-friend info is requested, which leads to showInviteFriend.
     */
    @Override
    public void showRecharge(ChargeInfo chargeInfo) {

        this.chargeInfo = chargeInfo;
        updateFreeMessageBar(chargeInfo);
        controlPanel.setCharge(chargeInfo);


        if (autoSendGift) {
            // Uses targetUser without a check, so this path relies on setUserInfo having run
            // first.
            sendGift(targetUser.getRyId(), pendingGift, targetUser.getUserId());
            autoSendGift = false;
        }

        if (!TextUtils.isEmpty(pendingMessage)){
            sendTextMessage(pendingMessage);
            pendingMessage = null;
        }


        getPresenter2().loadInviteFriendInfo(targetUser.getUserId());


    }

    @Override
    public void showInviteFriend(InviteFriendBean bean) {
        updateFriendState();
        if (targetUser != null && autoCallVideo) {
            startCall(ImCallMessageBean.CallType.CALL_VIDEO, targetUser, callFrom);
        }
        autoCallVideo = false;
    }

    /**
     * A null room leaves the live view as it was. When both room and user are known, the view gets
     * the stream URL, avatar, name, live status, price and room id, and starting playback starts
     * the 15 countdown.
     */
    @Override
    public void showLiveRoom(LiveRoomInfo roomInfo) {
        liveRoomInfo = roomInfo;
        if (liveRoomInfo != null && targetUser != null) {
            LogUtil.debug("wenbo_live", liveRoomInfo.getVideoStreamUrl() + targetUser.getLiveStatus());
            liveFaceView.setVisibility(View.VISIBLE);
            liveFaceView.getLiveVideoView()
                    .setData(roomInfo.getVideoStreamUrl(), targetUser.getAvatar(), targetUser.getShowRemarkName());
            liveFaceView.getLiveVideoView().setStatus(targetUser.getLiveStatus());
            liveFaceView.setRoomInfo(roomInfo.getPrice(), liveRoomInfo.getRoomId());
            liveFaceView.getLiveVideoView().setPlayListener(() -> startCountDown());
        }
    }

    /**
     * Non-friends may be prompted to send a friend request (8 forwarded as is). Friends get a "you
     * have become friends" toast. Nothing happens while the user is unloaded.
     */
    @Override
    public void onDataLoaded() {
        UserBase userBase = targetUser;
        if (userBase == null) {
            return;
        } else if (!userBase.isOwnerFriend()) {
            // 不是好友的环境下 才需要添加好友
            getExtendPresenter(BeFriendPresenter.class).openRequestFriendIfNeeded(userBase.getUserId(), 8);
        } else {
            CommonToast.show(getString(R.string.you_have_become_a_friend));
        }
    }

    /**
     * The listener is set before the data, and each tapped gift goes to the current target.
     */
    @Override
    public void setGiftList(ArrayList<GiftBean> dataList) {
        giftGuideView.setListener(giftBean -> sendGiftToTarget(giftBean));
        giftGuideView.setData(dataList);
    }

    /**
     * The conversation type defaults to private. The target id comes from the "targetId" extra, or
     * else from the same query parameter of the scheme URI. A chat with one's own ryId closes at
     * once, before any flags are read.
     */
    @Override
    public void readIntentExtras(Intent intent) {
        conversationType = Values.CONVERSATION_PRIVATE;
        if (intent != null) {
            String callerFrom = intent.getStringExtra("call_from");
            if (!TextUtils.isEmpty(callerFrom))
                callFrom = callerFrom;
            targetId = intent.getStringExtra("targetId");
            if (TextUtils.isEmpty(targetId)) {
                Uri uri = SchemeManager.getInstance()
                        .getIntentData(intent);
                if (uri != null)
                    targetId = SchemeManager.getInstance()
                            .getQueryParam(uri, "targetId");
            }
            //如果对方是自己
            if (targetId.equals(UserManager.getInstance().getUser().ryId)) {
                finish();
                return;
            }

            // The gift extra is read only when auto-send is requested, so pendingGift stays null
            // otherwise.
            autoSendGift = intent.getBooleanExtra("need_auto_send_gift", false);
            if (autoSendGift) {
                pendingGift = intent.getParcelableExtra("key_gift");
            }
            autoCallVideo = intent.getBooleanExtra("need_auto_callvideo", false);

            intent.getBooleanExtra("needautoaddfriend", false);
            pendingMessage = intent.getStringExtra("conversation_message");
            postEnterConversation();
        }
    }


    /**
     * Despite its name, hands the value to the SVGA presenter to load; the result arrives in
     * showVideo.
     */
    @Override
    public void showToast(String value) {
        getExtendPresenter(SvgaPlayPresenter.class).loadSvgaDefault(value);
    }

    /**
     * The overlay is full screen, transparent, not focusable and not touchable, so touches and
     * keys still reach the chat beneath it. It is added only when detached, and later animations
     * queue in the same player.
     */
    @Override
    public void showVideo(@NotNull SVGAVideoEntity sVGAVideoEntity) {
        LogUtil.info("kevin_svga", "on svga get");
        // 尚未添加到窗口时才添加
        if (svgaPlayer.getParent() == null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT);
            getWindowManager().addView(svgaPlayer, params);
        }
        svgaPlayer.play(sVGAVideoEntity);
    }

    @Override
    public void showCharge(ChargeInfo chargeInfo) {
        // The dialog argument is the inverse of the free-time flag.
        NoFreeMessageDialog noFreeMessageDialog = new NoFreeMessageDialog(!MessageDiamondManager.isFreeTime());
        noFreeMessageDialog.showDialog(getSupportFragmentManager());
    }

    @Override
    void initListeners() {
        rightImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Received messages are marked read first. loading takes the presenter's result; if it is
     * true, it is reset to false and onExtraInit runs. loading is therefore false after this
     * block, so the incoming-message check always gets true here.
     */
    @Override
    void scrollAfterLoad() {
        getPresenter2().markReceivedMessagesRead(conversationType, messages);
        if (loading = getPresenter2().updateHasChatMessage(messages)) {
            loading = false;
            onExtraInit();
        }

        if (sendingEnabled) {
            getPresenter2().checkHasIncomingMessage(messages, !loading);
        }
    }

    /**
     * Shows the task-center icon in the first right slot and opens the task center with source "3"
     * when tapped.
     */
    @Override
    public void initRightImages() {
        LogUtil.debug("wenbo", "\u663e\u793a\u4efb\u52a1\u4e2d\u5fc3");
        //显示任务中心按钮
        toolBar.getRightImage1().setVisibility(View.VISIBLE);
        toolBar.setRightImage1(R.drawable.icon_task_center);
        // 打开任务中心
        toolBar.getRightImage1().setOnClickListener(view -> onTaskCenterClick(view));

    }

    @Override
    boolean shouldLoadHistory() {
        // Returns false for every private chat, so the base class's history-loading path is
        // declined.
        return false;
    }

    /**
     * Called after a gift message is sent; it stops the gift guide and the presenter's countdown.
     */
    public void resetInputState() {

        giftGuideView.cancel();
        getPresenter2().cancelCountDown();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addFriendRequestEvent(NessageBtnRequestedEvent event) {
        if (targetUser != null) {
            event.isAccepted();
            targetUser.getUserId();
        }
    }

    /**
     * Despite its name, sends the argument as a text message and returns whether the send
     * succeeded.
     */
    @Override
    public boolean isFollowing(String chatId) {
        boolean isSucess = sendTextMessage(chatId);
        return isSucess;
    }


    /**
     * 查找联系人信息，联系人变化会触发此步骤
     */
    @Override
    public void loadConversationInfo() {
        //查找用户信息，刷新界面
        getPresenter2().loadUserInfo(targetId);

        LogUtil.debug("kevin_conversation", "start get contactinfo");

        // User info is requested first, and setUserInfo drives the rest of the chain. Gift tools
        // load separately and arrive in setGiftList.
        getPresenter2().loadGiftTools();

    }


    /**
     * Returns the target user object itself, null before the user loads; the gift calls pass it
     * along as the conversation id.
     */
    @Override
    Object getConversationId() {
        return targetUser;
    }

    /**
     * Despite its name, sets up the friend button: system users hide both add-friend views, and
     * everyone else goes through updateFriendState.
     */
    @Override
    void loadDraft() {

        // 系统用户不显示加好友按钮
        if (isSystemUser()) {
            rightImage2.setVisibility(View.GONE);
            toolBar.getRightImage2().setVisibility(View.GONE);
        } else {
            updateFriendState();
        }
    }


    /**
     * Despite its name, asks whether to leave the current voice room; confirming closes it through
     * the presenter.
     */
    @Override
    void onRecordPressed() {
        TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
        builder.setContent("");
        builder.setContent(KlCore.getContext().getString(R.string.you_are_in_voice_room_quit));
        builder.setConfirmText(R.string.ok);
        builder.setCancelText(R.string.no);
        builder.setConfirmListener(new DialogBtnListener<TipsDialog>() {
            @Override
            public boolean onClick(@NonNull TipsDialog dialog, View view) {
                getPresenter2().closeRoom();
                return false;
            }
        });
        builder.build(this).show();
    }


    @Override
    void onUserInfoUpdated(Set<Long> idSet) {

    }

    @Override
    public void showNewMessage(DisplayMessage output) {
        super.showNewMessage(output);
    }


    /**
     * Only type 1 shows the add-friend icon and sets its click handler; any other value hides it.
     */
    @Override
    public void initToolBarStyle(int type) {
        if (1 == type) {
            rightImage2.setVisibility(View.VISIBLE);
            toolBar.setRightImage2(R.mipmap.message_add_friend_icon);
            rightImage2.setOnClickListener(view -> onAddFriendClick(view));
        } else {
            rightImage2.setVisibility(View.GONE);
        }
    }

    /**
     * The gift guide is hidden while the input panel is open and shown again when it closes.
     */
    @Override
    public void onPanelOpen() {
        giftGuideView.setVisibility(View.GONE);
    }

    @Override
    public void onPanelClose() {
        giftGuideView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCountDownFinish() {
        // Stops the live preview when the countdown started by playback finishes.
        liveFaceView.getLiveVideoView().stop();
    }

    /**
     * Marks the target and the live view with status 2 and drops the room info, so the next
     * startCall goes by call type.
     */
    @Override
    public void onCallEnded() {
        if (targetUser != null) {
            targetUser.setLiveStatus(2);
        }
        liveRoomInfo = null;
        liveFaceView.getLiveVideoView().setStatus(2);
    }

    /**
     * Marks the target with status 0, hides the live view and the toolbar live marker, and drops
     * the room info.
     */
    @Override
    public void onCallStarted() {
        if (targetUser != null) {
            targetUser.setLiveStatus(0);
        }
        liveRoomInfo = null;
        liveFaceView.setVisibility(View.GONE);
        toolBar.getLeftTitleImage().hideLiveStatus();
    }

    /**
     * Users who are not MCN users are offered an add-friend dialog; confirming it sends the friend
     * request for the target.
     */
    @Override
    public void onCallTypeChanged(ImCallMessageBean.CallType callType) {
        if (targetUser != null) {
            if (!UserManager.getInstance().getUser().isMcnUser()) {
                AddFriendDialog addFriendDialog = new AddFriendDialog(targetUser, callType,
                        () -> addFriendAction());
                addFriendDialog.showDialog(getSupportFragmentManager());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendSayMsg(ConversationMsgEvent event) {
        sendTextMessage(event.getMessage());
    }

    @Override
    public void onLoadComplete() {
        super.onLoadComplete();
    }

    @Override
    public void onLoadFailed() {
        // The escaped log text is printed as is; the gift guide then starts its countdown.
        LogUtil.debug("wenbo", "\u5bf9\u65b9\u6ca1\u6709\u56de\u6d88\u606f");
        //随机送礼物倒计时
        giftGuideView.startCountDown();
    }

    /**
     * Any added message ends the loading state. Gift messages reset the gift guide and countdown,
     * and other messages may trigger the incoming-message check.
     */
    @Override
    public void addMessage(DisplayMessage message) {
        LogUtil.debug("wenbo", "\u53d1\u9001\u6d88\u606f\u4e86");
        loading = false;
        //发完消息后处理
        if (message.getContent() instanceof ImGiftBean) {
            resetInputState();
        } else {
            resumeAfterSend();
        }
    }

    /**
     * Reloads charge info for the target; this dereferences targetUser without a null check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRewardEvent(GetRewardEvent event) {
        // 获得到免费消息奖励event
        getPresenter2().loadChargeInfo(targetUser.getUserId());
    }

    /**
     * Matches by user id and reuses showRecharge, so the event also replays pending sends and
     * reloads invite info.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UserChargeInfoChange(UserChargeInfoChangeEvent event) {
        if (event.getUserId() == targetUser.getUserId()) {
            showRecharge(event.getChargeInfo());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VipChange(VipChangeEvent event) {
        // A VIP change can change message charges, so charge info is fetched again.
        getPresenter2().loadChargeInfo(targetUser.getUserId());
    }

    /**
     * Matches by ryId and updates the presenter's copy, the bar and the control panel, but not the
     * chargeInfo field; unlike showRecharge, it sends nothing pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateChargeInfoEvent(UpdateChargeInfoEvent event) {
        if (targetUser != null && targetUser.getRyId().equals(event.getRyId())) {
            getPresenter2().setChargeInfo(event.getChargeInfo());
            updateFreeMessageBar(event.getChargeInfo());
            controlPanel.setCharge(event.getChargeInfo());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void contactChagedEvent(ContactsChangeEvent event) {
        loadDraft();
        adapter.notifyDataSetChanged();
    }

    /**
     * Handled only in private chats; the screen closes when the deleted user is the current
     * target.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void delFriendEvent(DeleteFriendEvent event) {
        if (conversationType != Values.CONVERSATION_PRIVATE) {
            return;
        }
        long uid = event.getUserId();
        if (targetUser != null && uid == targetUser.getUserId()) {
            LogUtil.info("kevin_conversation", "\u6211\u628a\u5bf9\u65b9\u5220\u4e86");
            finish();
        }
    }

    /**
     * Handled in private and system chats; it reloads user info, which runs setUserInfo again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userChangeEvent(UserChangeEvent event) {
        if (conversationType != Values.CONVERSATION_PRIVATE && conversationType != Values.CONVERSATION_SYSTEM) {
            return;
        }

        if (targetUser != null && event.getUserIds().contains(targetUser.getUserId())) {
            loadConversationInfo();
        }


    }

    /**
     * Handled only in private chats with a loaded target; it reloads user info by targetId.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userDiffEvent(UserBeFriendEvent event) {
        if (conversationType != Values.CONVERSATION_PRIVATE || targetUser == null) {
            return;
        }
        LogUtil.info("kevin_invitefriend", "UserBeFriendEvent");
        if (event.getUserIds().contains(targetUser.getUserId())) {
            getPresenter2().loadUserInfo(targetId);
        }
    }

    /**
     * Handled only in private chats; it re-requests invite info, which refreshes the toolbar
     * through showInviteFriend.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userInviteChangeEvent(InviteUserChangeEvent event) {
        if (conversationType != Values.CONVERSATION_PRIVATE) {
            return;
        }
        Set<Long> set = event.getUserIds();

        if (targetUser != null && set.contains(targetUser.getUserId())) {
            LogUtil.info("kevin_invitefriend", "userInviteChangeEvent");
            getPresenter2().loadInviteFriendInfo(targetUser.getUserId());
        }
    }


    /**
     * Being in a voice room takes priority over video matching; when neither applies, the event
     * does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void inRoomHintEvent(InVoiceRoomHintEvent event) {
        if (RoomManager.getInstance().isJoined()) {
            onRecordPressed();
        } else if (VideoMatchManager.getInstance().isMatching()) {
            // 正在视频匹配
            showVideoMatchingDialog();
        }
    }


    @Override
    protected void onDestroy() {
        // The base teardown runs first, then the countdown is cancelled and the live video player
        // released.
        super.onDestroy();
        getPresenter2().cancelCountDown();
        liveFaceView.getLiveVideoView().release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10001 with RESULT_OK and a set "show_insufficitentdialog" flag shows a
        // hint; "is_video" picks video or voice.
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getBooleanExtra("show_insufficitentdialog", false)) {
                    showInsufficientHint(data.getBooleanExtra("is_video", false));
                }
            }
        }
    }
}
