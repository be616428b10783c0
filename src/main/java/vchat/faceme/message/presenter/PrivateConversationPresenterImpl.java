/*
 * Presenter for a one-to-one chat screen that adds per-message charging on top of the shared
 * conversation presenter. It keeps the charge info, VIP info and the peer user. Before a send it
 * takes diamonds or free-message quota off locally, gives them back if the send fails, and
 * broadcasts every change as an UpdateChargeInfoEvent. It also loads the peer's profile, live
 * room, gift list and invite info on background tasks, and each result reaches the view only while
 * the view is attached. A countdown reports a load failure when no incoming message or sent gift
 * is found. setUserBase and loadChargeInfo or setChargeInfo must run first, because several paths
 * read userBase and chargeInfo directly.
 */
package vchat.faceme.message.presenter;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.DateUtil;
import com.kevin.core.utils.LogUtil;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import rx.Subscriber;

import vchat.common.ad.AdDialogActivity;
import vchat.common.entity.ChargeInfo;
import vchat.common.entity.GiftBean;
import vchat.common.entity.LiveRoomInfo;
import vchat.common.entity.response.GiftToolsResponse;
import vchat.common.event.UpdateChargeInfoEvent;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.im.ImGiftBean;
import vchat.common.greendao.im.ImImageBean;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.greendao.im.ImVideoBean;
import vchat.common.greendao.im.base.BaseVoiceMessageBean;
import vchat.common.greendao.invitefriend.InviteFriendBean;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.ImMessageUtily;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.im.bean.RoomOperation;
import vchat.common.manager.MessageDiamondManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.common.provider.ProviderFactory;
import vchat.common.video.VideoMatchManager;
import vchat.common.voice.RoomInfo;
import vchat.common.voice.manager.RoomManager;
import vchat.common.widget.CommonToast;
import vchat.faceme.message.R;
import vchat.faceme.message.model.IMessageModle;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.view.iv.IConversationView;
import vchat.faceme.message.view.iv.IPrivateConView;

public class PrivateConversationPresenterImpl extends ConversationPresenterImpl {

    /**
     * Null until loadChargeInfo delivers a result or setChargeInfo is called. It is then changed
     * in place as messages and gifts are charged or refunded, and the same object is passed to
     * other listeners through UpdateChargeInfoEvent.
     */
    private ChargeInfo chargeInfo = null;
    private VipManager.VipInfo vipInfo = null;
    private UserBase userBase = null;
    /**
     * Records whether the most recent canSendMessage used a free message. onSendFailed reads it to
     * decide between returning a free message and refunding diamonds, and isChargeable reads it as
     * well.
     */
    boolean usingFreeMessage = false;
    /**
     * Holds at most one running countdown: startCountDown replaces it and cancelCountDown clears
     * it.
     */
    private Subscriber countDownSubscription;

    public PrivateConversationPresenterImpl(Context contex, IMessageModle model) {
        super(contex, model);
    }

    @Override
    protected void onCharged() {
        // Works from a preferences file named by the user's own id. It holds a per-peer charge
        // count keyed by the peer's id, plus a daily counter keyed by the own id and a
        // "show_vip_time" timestamp.
        if(chargeInfo != null && userBase != null) {
            long myId = UserManager.getInstance().getUser().userId;
            int count = SPUtils.getInstance(String.valueOf(myId)).getInt(String.valueOf(userBase.getUserId()), 0);
            // The count is tested before it is incremented, so this block runs once per peer, on
            // the third charged send. The count keeps growing afterwards and never equals 2 again.
            if (count == 2) {
                long last = SPUtils.getInstance(String.valueOf(myId)).getLong("show_vip_time");
                // Resets the daily counter when it was last shown on another day, so
                // day_max_display_vip limits actions per calendar day.
                if (!DateUtil.isSameDay(last, System.currentTimeMillis()))
                    SPUtils.getInstance(String.valueOf(myId)).put(String.valueOf(myId), 0);
                int todayCount = SPUtils.getInstance(String.valueOf(myId)).getInt(String.valueOf(myId), 0);
                // Example: with day_max_display_vip set to 1, the first peer to qualify today
                // finds todayCount 0, so clearInput runs and the counter becomes 1. A second peer
                // on the same day finds 1, which is not below 1, and is skipped.
                if (isViewAttached() && todayCount < chargeInfo.getDay_max_display_vip()) {
                    view.clearInput();
                    todayCount++;
                    SPUtils.getInstance(String.valueOf(myId)).put("show_vip_time", System.currentTimeMillis());
                    SPUtils.getInstance(String.valueOf(myId)).put(String.valueOf(myId), todayCount);
                }
            }
            count++;
            SPUtils.getInstance(String.valueOf(myId)).put(String.valueOf(userBase.getUserId()), count);
        }
    }

    @Override
    protected void onRefreshed() {
        // Acts only when the expire state is exactly 1, and uses a separate preferences file named
        // from the own id plus "vip_expire_message".
        if (vipInfo != null && vipInfo.getExpireState() ==1) {
            long myId = UserManager.getInstance().getUser().userId;
            String vipKey = myId + "vip_expire_message";
            // The default is the current time, so on the first run the file is not cleared.
            // Clearing wipes every per-peer count and the timestamp together.
            long last = SPUtils.getInstance(vipKey).getLong("show_vip_expire_time", System.currentTimeMillis());
            if (!DateUtil.isSameDay(last, System.currentTimeMillis()))
                SPUtils.getInstance(vipKey).clear();
            // Needs setUserBase to have been called. Per peer: at count 0 the count just rises to
            // 1; at count 1 hideLoading runs, the timestamp is stored and the count becomes 2;
            // from 2 on the method returns, until a later day clears the file.
            int count = SPUtils.getInstance(vipKey).getInt(String.valueOf(userBase.getUserId()), 0);
            if (count > 1)
                return;
            if (count == 1 && isViewAttached()) {
                view.hideLoading();
                SPUtils.getInstance(vipKey).put("show_vip_expire_time", System.currentTimeMillis());
            }
            count++;
            SPUtils.getInstance(vipKey).put(String.valueOf(userBase.getUserId()), count);
        }
    }

    @Override
    public void onSendFailed(DisplayMessage message, Object code, ConversationAdapter adapter, RecyclerView.LayoutManager layoutManager, List messages){
        super.onSendFailed(message, code, adapter, layoutManager, messages);
        // Gives back what was taken off locally, and only for non-VIP charge info. A gift returns
        // its price, a call message returns nothing, and any other message returns either a free
        // message or the per-message diamond price.
        if(chargeInfo != null && !chargeInfo.isVip()) {
            long diamond = 0;
            if(message.getContent() instanceof ImGiftBean) {
                ImGiftBean giftBean = (ImGiftBean) message.getContent();
                diamond = chargeInfo.getDiamond();
                diamond += giftBean.price;
                chargeInfo.setDiamond(diamond);
            } else if(message.getContent() instanceof ImCallMessageBean) {

            } else {
                diamond = chargeInfo.getDiamond();
                if (usingFreeMessage) {
                    chargeInfo.setFreeMessageCount(chargeInfo.getFreeMessageCount() + 1);
                } else if (!UserManager.getInstance().getUser().isMcnUser()){
                    diamond += chargeInfo.getNormal_message_charge_num();
                    chargeInfo.setDiamond(diamond);
                }
            }
            // The event is posted even when nothing changed, as with call messages, so listeners
            // always receive the current charge info after a failure.
            UpdateChargeInfoEvent event = new UpdateChargeInfoEvent();
            event.setRyId(userBase.getRyId());
            event.setChargeInfo(chargeInfo);
            EventBus.getDefault().post(event);
        }
        // The error code is compared by reference with the RongIMClient enum constant. A blacklist
        // rejection shows its toast whether or not any refund happened.
        if(code == RongIMClient.ErrorCode.REJECTED_BY_BLACKLIST) {
            CommonToast.show(KlCore.getContext().getString(R.string.you_have_been_blocked));
        }
    }

    @Override
    protected void handleSentSuccess(int action, UserBase fromUser, DisplayMessage message, ConversationAdapter adapter, RecyclerView.LayoutManager layoutManager, List messages){
        super.handleSentSuccess(action, fromUser, message, adapter, layoutManager, messages);
    }

    // 取消倒计时显示
    public void cancelCountDown(){
        // Safe to call with no countdown running; the field ends up null either way.
        if(countDownSubscription != null) {
            countDownSubscription.unsubscribe();
        }
        countDownSubscription = null;
    }

    public ChargeInfo getChargeInfo() {
        return chargeInfo;
    }

    // 标记已读
    public void markReceivedMessagesRead(int action, List<DisplayMessage> messages){
        if(messages == null || messages.size() == 0){
            return;
        }
        for(DisplayMessage message : messages) {
            // Handles only received messages that are still unread. Each one is marked read
            // locally and then passed to RongyunUtily with no callback.
            if(message.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE && !message.getReceivedStatus().isRead()){
                message.getReceivedStatus().setRead();
                RongyunUtily.getInstance().setReceivedStatus(message, null);
                // When getGiftEffectUrl returns a string for this content, that string is passed
                // to the view's showToast.
                String str = getGiftEffectUrl(message.getContent());
                if(str != null && isViewAttached()) {
                    ((IPrivateConView)view).showToast(str);
                }
            }
        }
    }

    // 检查是否有对方消息
    public void checkHasIncomingMessage(List<DisplayMessage> messages, boolean canRefresh) {
        LogUtil.debug("tomas", "检查是否有对方消息  是否有我发送的礼物");
        if(messages == null || messages.size() == 0) {
            return;
        }
        // 没有对方消息也没有发送礼物时为 true
        boolean hasIncomingMessage = true;
        // The loop stops at the first incoming message or the first gift message. Incoming gifts
        // match the first branch, so the second branch catches only gifts the user sent.
        for(DisplayMessage message : messages) {
            if(isIncomingMessage(message)) {
                LogUtil.debug("tomas", "有对方消息" + message.getContent());
                hasIncomingMessage = false;
                break;
            } else if (message.getContent() instanceof ImGiftBean) {
                LogUtil.debug("tomas", "有发送礼物");
                hasIncomingMessage = false;
                break;
            }
        }
        LogUtil.debug("tomas", "isHasMsg=="+canRefresh);
        // Example: a list holding only the user's own text messages leaves the flag true, so the
        // countdown starts if canRefresh is true. One message from the peer prevents it.
        if(hasIncomingMessage && canRefresh){
            startCountDown();
        }
    }

    public boolean isIncomingMessage(DisplayMessage message) {
        // A call message counts as incoming when the peer started the call, whatever its stored
        // direction. Every other message goes by its direction.
        if(message.getContent() instanceof ImCallMessageBean) {
            return ((ImCallMessageBean)message.getContent()).start_user_id != UserManager.getInstance().getUser().userId;
        } else {
            return message.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE;
        }
    }

    public void sendGift(Object listener, GiftBean gift, int type, long anchorId, String anchorName) {
        // Returns without sending when the listener is null, the IM database is not open, or
        // chargeInfo is still null.
        if(isImUnavailable(listener))
            return;
        // The gift image must already be in the local image cache; otherwise nothing is sent and
        // nothing is reported.
        String file = FaceImageView.getCachePath(gift.getGiftUrl());
        if(file == null){
            return;
        }
        execInternal(new ExecPresenter.Exec<Boolean>(false){

            @Override
            protected void reportError(@NotNull LocaleException e) {
                // Error code 6024 opens AdDialogActivity instead of the default error report.
                // Every other error goes through the default handling.
                if (6024 == e.getCode()) {
                    AdDialogActivity.launch(context);
                } else
                    super.reportError(e);
            }

            @Override
            protected void onResult(Boolean result) {
                if(isViewAttached()) {
                    ((IConversationView) view).showGiftSent(gift, anchorId, anchorName);
                }
            }

            @Override
            protected Boolean compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat.paycenter/payCenterApi/sendGift");
                builder.param("to_user_id", anchorId);
                builder.param("gift_id", gift.getId());
                builder.param("num", 1);
                builder.param("from_type", type);
                // The response body is not inspected, so the result is true whenever the request
                // completes without throwing. Unlike sendGiftMessage, this path leaves chargeInfo
                // unchanged.
                builder.build(BaseResponse.class).execute();
                return true;
            }
        });
    }

    //加载计费信息
    public void loadChargeInfo(long userId) {
        execInternal(new ExecPresenter.Exec<ChargeInfo>(false){
            @Override
            protected void reportError(@NotNull LocaleException e) {
                super.reportError(e);
            }

            @Override
            protected ChargeInfo compute() throws Exception {
                Map<String, Object> map = new HashMap<>();
                map.put("to_user_id", userId);

                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat.paycenter/payCenterApi/getChargeInfoAndDiamond");
                builder.params(map);
                ChargeInfo info = builder.build(ChargeInfo.class).execute();
                return info;
            }

            @Override
            protected void onResult(ChargeInfo result) {
                // The result is stored as the shared charge state before it is shown, so later
                // sends and refunds work on this same object.
                chargeInfo = result;
                if(isViewAttached()) {
                    ((IPrivateConView)view).showRecharge(result);
                }
            }
        });
    }

    public void loadUserInfo(String ryId) {
        execInternal(new ExecPresenter.Exec<User>(false){

            @Override
            protected void reportError(@NotNull LocaleException e) {
                super.reportError(e);
                if(isViewAttached()) {
                    ((IPrivateConView)view).hideGiftPanel();
                }
            }

            @Override
            protected User compute() throws Exception {
                WeakHashMap<String, Object> params = new WeakHashMap<>();
                params.put("slave_ry_id", ryId);
                // Looks the user up through the user provider by RongYun id.
                return ProviderFactory.getInstance().getUserProvider().getUserByRyId(ryId);
            }

            @Override
            protected void onResult(User result) {
                // A null user hides the gift panel. A user who is live also starts loadLiveRoom,
                // so the live-room result arrives as a second, later view update.
                if(isViewAttached()) {
                    if (result != null) {
                        ((IPrivateConView)view).setUserInfo(result);
                        if (result.isLive()) {
                            loadLiveRoom(result.getUserId());
                        }
                    } else {
                        ((IPrivateConView)view).hideGiftPanel();
                    }
                }
            }
        });
    }

    /**
     * 加载邀请好友信息
     */
    public void loadInviteFriendInfo(long targetId) {
        // Runs the provider lookup on a new thread. Errors are ignored, so the view simply gets no
        // invite info.
        RxTools.runOnNewThread(new RxTools.IRxNewThreadWithError<InviteFriendBean>() {
            @Override
            public void onSuccess(InviteFriendBean inviteFriendBean) {
                if (isViewAttached()) {
                    ((IPrivateConView)view).showInviteFriend(inviteFriendBean);
                }
            }

            @Override
            public InviteFriendBean doInThread(Object o) {
                return ProviderFactory.getInstance().getInviteFriendProvider().getInviteFriendInfo(targetId);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    // 检查是否可以发消息
    @Override
    protected boolean canSendMessage(int action, Object type) {
        // MCN users can always send, and nothing is taken off for them.
        if(UserManager.getInstance().getUser().isMcnUser()) {
            return true;
        }
        // A status of 1 allows the send. A status of 2 shows the charge view and refuses. Any
        // other value refuses without notice.
        int ret = MessageDiamondManager.checkSendStatus(getContext2(), chargeInfo);
        if (ret == 1) {
            // VIP users send free. Others use a free message first and otherwise pay the
            // per-message price in diamonds. Example: 100 diamonds, a price of 10 and no free
            // messages gives 90 with usingFreeMessage false, and a failed send brings it back to
            // 100.
            if (!chargeInfo.isVip()) {
                long diamond = 0;
                if (MessageDiamondManager.hasFreeMessage(chargeInfo)) {
                    usingFreeMessage = true;
                    chargeInfo.setFreeMessageCount(chargeInfo.getFreeMessageCount() - 1);
                } else {
                    usingFreeMessage = false;
                    diamond = chargeInfo.getDiamond();
                    diamond -= chargeInfo.getNormal_message_charge_num();
                    chargeInfo.setDiamond(diamond);
                }
                UpdateChargeInfoEvent event = new UpdateChargeInfoEvent();
                event.setRyId(userBase.getRyId());
                event.setChargeInfo(chargeInfo);
                EventBus.getDefault().post(event);
            }
        } else if (ret == 2 && isViewAttached()) {
            ((IPrivateConView)view).showCharge(chargeInfo);
        }
        return ret == 1;
    }

    public void loadGiftTools() {
        execInternal(new ExecPresenter.Exec<GiftToolsResponse>(false) {

            @Override
            protected GiftToolsResponse compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.param("type", 3);
                builder.url("/xchat/common/commonApi/GetGiftTools");
                GiftToolsResponse response = builder.build(GiftToolsResponse.class).execute();
                return response;
            }

            @Override
            protected void onResult(GiftToolsResponse result) {
                if (isViewAttached()) {
                    ((IPrivateConView)view).setGiftList(result.getList());
                }
            }
        });
    }

    public void loadLiveRoom(long userId) {
        execInternal(new ExecPresenter.Exec<LiveRoomInfo>(false) {

            @Override
            protected LiveRoomInfo compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.param("creator_id", userId);
                builder.url("/xchat/user/userApi/GetLive");
                return builder.build(LiveRoomInfo.class).execute();
            }

            @Override
            protected void onResult(LiveRoomInfo result) {
                if (isViewAttached()) {
                    ((IPrivateConView)view).showLiveRoom(result);
                }
            }
        });
    }

    @Override
    protected boolean isChargeable() {
        // Reads chargeInfo directly, so it must be set. It is true only for a non-VIP paid send
        // with a positive per-message price.
        return !chargeInfo.isVip() && !usingFreeMessage && chargeInfo.getNormal_message_charge_num() > 0;
    }

    public void loadVipInfo() {
        execInternal(new ExecPresenter.Exec<VipManager.VipInfo>(false) {
            @Override
            protected VipManager.VipInfo compute() throws Exception {
                return VipManager.Companion.getInstance().fetchVipInfo();
            }

            @Override
            protected void onResult(VipManager.VipInfo result) {
                vipInfo = result;
            }
        });
    }

    @Override
    protected boolean shouldRefreshConversation() {
        // Refreshing is tied only to a positive per-message price, whatever the VIP state.
        return chargeInfo.getNormal_message_charge_num() > 0;
    }

    public boolean isChargeableMessage(DisplayMessage displayMessage) {
        MessageContent value = displayMessage.getContent();
        // Call, voice, image, video, text and gift messages count as chat messages.
        if (value instanceof ImCallMessageBean) {
            // 通话消息
            return true;
        } else if (value instanceof BaseVoiceMessageBean) {
            // 语音消息
            return true;
        } else if (value instanceof ImImageBean) {
            // 图片消息
            return true;
        } else if (value instanceof ImVideoBean) {
            // 视频消息
            return true;
        } else if (value instanceof ImTextBean) {
            // 文本消息
            return true;
        } else if (value instanceof ImGiftBean) {
            // 礼物消息
            return true;
        }
        // Any other content type, such as system or notice content, does not count.
        return false;
    }

    private boolean hasChatMessage = false;
    /**
     * Returns the inverse of the stored flag. An empty or null list resets the flag to false and
     * returns true.
     */
    public boolean updateHasChatMessage(List<DisplayMessage> displayMessages) {
        if(displayMessages == null || displayMessages.size() == 0) {
            hasChatMessage = false;
            return !hasChatMessage;
        }
        // The flag is only ever set to true here and never cleared for a non-empty list. Example:
        // after an earlier true, a list with no chargeable messages still returns false.
        for (DisplayMessage displayMessage : displayMessages) {
            boolean chargeable = isChargeableMessage(displayMessage);
            if (chargeable) {
                hasChatMessage = true;
                break;
            }
        }
        return !hasChatMessage;
    }

    public void closeRoom() {
        execInternal(new ExecPresenter.Exec<Object>(true) {
            @Override
            protected Object compute() throws Exception {
                // Leaves the current voice room, if there is one, synchronously on the worker.
                RoomInfo info = RoomManager.getInstance().getRoomInfo();
                if (info != null) {
                    RoomManager.getInstance().leaveRoomSync(info);
                }
                return null;
            }

            @Override
            protected void onResult(Object result) {
                // The CLOSE_ROOM event and the success toast are issued even when there was no
                // room to leave.
                RoomManager.getInstance().postOperationEvent(RoomOperation.CLOSE_ROOM, null, 0L);
                CommonToast.show(KlCore.getContext().getString(R.string.success));
            }
        });
    }

    @Override
    protected boolean isImUnavailable(Object listener) {
        // Also treats a missing chargeInfo as unavailable, so sending gifts is blocked until
        // charge info has loaded or been set.
        return (listener == null || !RongyunUtily.databaseOpened) || chargeInfo == null;
    }

    public void stopVideoMatch() {
        execInternal(new ExecPresenter.Exec<Object>(true) {

            @Override
            protected Object compute() throws Exception {
                // Cancels matching on the worker and then shows a success toast.
                VideoMatchManager.getInstance().cancelMatch();
                return null;
            }

            @Override
            protected void onResult(Object result) {
                CommonToast.show(KlCore.getContext().getString(R.string.success));
            }
        });
    }

    public void setUserBase(UserBase userBase) {
        this.userBase = userBase;
    }

    public void startCountDown() {
        // Cancels any previous countdown first, so repeated calls restart it and never stack.
        if (countDownSubscription != null) {
            countDownSubscription.unsubscribe();
        }
        // After 15 counts the view's onLoadFailed runs. Ticks, start and errors are ignored, and
        // cancelCountDown stops it before that.
        countDownSubscription = RxTools.countDown(15, new RxTools.IRxCountDown(){
            @Override
            public void onComplete() {
                ((IPrivateConView)view).onLoadFailed();
            }

            @Override
            public void onError() {

            }

            @Override
            public void onTick(int i) {

            }

            @Override
            public void onStart() {

            }
        });
    }

    /**
     * 发送礼物消息
     */
    public void sendGiftMessage(int action, String senderUserId, Object type, GiftBean giftBean, ConversationAdapter adapter, LinearLayoutManager layoutManager, List<DisplayMessage> messages){
        // The type argument is passed on as the listener for the availability check.
        if(isImUnavailable(type)) {
            return;
        }

        // 检查图片是否已下载；需先下载图片才能发送礼物
        String file = FaceImageView.getCachePath(giftBean.getGiftUrl());
        if(file == null){
            return;
        }
        LogUtil.info("oliver_conversation", "发送礼物=》图片：" + file);

        // Takes the gift price off locally before the send is confirmed. If the send fails,
        // onSendFailed adds the gift's price back for non-VIP charge info.
        if(chargeInfo != null) {
            // 本地假扣费
            chargeInfo.setDiamond(chargeInfo.getDiamond() - giftBean.getGiftPrice());
            UpdateChargeInfoEvent event = new UpdateChargeInfoEvent();
            event.setRyId(userBase.getRyId());
            event.setChargeInfo(chargeInfo);
            EventBus.getDefault().post(event);
        }

        // The callback carries the adapter, layout manager and list, so the sent message's row can
        // be updated when the send finishes.
        SendMsgCallback callback = new SendMsgCallback(action, senderUserId, type, adapter, layoutManager, messages);

        // Sends through ImMessageUtily with the cached image file path, not the remote gift URL.
        ImMessageUtily.getInstance().sendGiftMessage(action, type, senderUserId, giftBean.getId(), giftBean.getGitfName(), file, giftBean.getGiftPrice(), giftBean.getIsEffect(), giftBean.getEffectUrl(), callback);
    }

    public void setChargeInfo(ChargeInfo chargeInfo) {
        this.chargeInfo = chargeInfo;
    }
}
