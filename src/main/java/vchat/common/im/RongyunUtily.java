/*
 * Wraps the RongIMClient messaging library for the app. It sets the client up, connects, follows
 * connection changes, and turns library messages and conversations into DisplayMessage and
 * DisplayConversation objects with user and group details attached. Incoming messages enter
 * through onReceiveMessage, which hands each content type to a manager or, for chat and call
 * content, looks up the sender and then either handles the call or posts a GetMessageEvent and a
 * notification. Outgoing content is either sent through the library with push text or only
 * inserted into local storage. The static flags imConnected, callCacheEnabled and databaseOpened
 * hold connection state that other classes read.
 */
package vchat.common.im;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.blankj.utilcode.util.ToastUtils;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.http.net.ServerTimeManager;
import com.kevin.core.utils.BuildTypeUtil;
import com.kevin.core.utils.LogUtil;
import com.kevin.core.utils.RandomUtils;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongCommonDefine;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.Message.ReceivedStatus;
import io.rong.imlib.model.Message.SentStatus;
import io.rong.imlib.model.MessageContent;
import io.rong.message.RecallNotificationMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.R;
import vchat.common.analytics.Analytics;
import vchat.common.call.CallManager;
import vchat.common.callback.IRequestCallBack;
import vchat.common.entity.ChatContractBean;
import vchat.common.entity.response.NotificationResponse;
import vchat.common.entity.response.UserInfo;
import vchat.common.event.FreeGiftEvent;
import vchat.common.event.GetMessageEvent;
import vchat.common.event.ImServiceConnectChangeEvent;
import vchat.common.event.InviteUserNtfEvent;
import vchat.common.event.PaySuccessEvent;
import vchat.common.event.RecallMessageEvent;
import vchat.common.event.RongyunDatabaseOpenedEvent;
import vchat.common.event.SendMessageEvent;
import vchat.common.greendao.im.ImAddressUserRegisterNtfBean;
import vchat.common.greendao.im.ImAutoVoiceBean;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.im.ImFreeGiftBean;
import vchat.common.greendao.im.ImGiftBean;
import vchat.common.greendao.im.ImGroupNtfMessageBean;
import vchat.common.greendao.im.ImImageBean;
import vchat.common.greendao.im.ImInvisibleTipBean;
import vchat.common.greendao.im.ImInviteNtfMessageBean;
import vchat.common.greendao.im.ImInviteNtfVisitor;
import vchat.common.greendao.im.ImLogMonitorMessageBean;
import vchat.common.greendao.im.ImMatchCallMessageBean;
import vchat.common.greendao.im.ImMatchLikeBean;
import vchat.common.greendao.im.ImNtfMagicFace;
import vchat.common.greendao.im.ImRecallNtfMessageBean;
import vchat.common.greendao.im.ImRecommendFriendBean;
import vchat.common.greendao.im.ImRecommendGroupBean;
import vchat.common.greendao.im.ImRewardCountNtf;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.greendao.im.ImTipBean;
import vchat.common.greendao.im.ImVerificationNtfMessage;
import vchat.common.greendao.im.ImVideoBean;
import vchat.common.greendao.im.ImVideoMatchTipBean;
import vchat.common.greendao.im.ImVoiceBean;
import vchat.common.greendao.im.MessageExtra;
import vchat.common.greendao.im.PaySuccessMessageBean;
import vchat.common.greendao.im.base.BaseMediaMessageBean;
import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.room.ImDiceGameBean;
import vchat.common.greendao.im.room.ImFingerGuessingGameBean;
import vchat.common.greendao.im.room.ImLiveRoomActionBean;
import vchat.common.greendao.im.room.ImNightClubActionBean;
import vchat.common.greendao.im.room.ImNightClubCostBean;
import vchat.common.greendao.im.room.ImNightClubEnterBean;
import vchat.common.greendao.im.room.ImNightClubGiftBean;
import vchat.common.greendao.im.room.ImRoomGiftBean;
import vchat.common.greendao.im.room.ImRoomNtfBean;
import vchat.common.greendao.im.room.ImRoomOperationBean;
import vchat.common.greendao.im.room.ImRoomRankNtfBean;
import vchat.common.greendao.im.room.ImRoomTextBean;
import vchat.common.greendao.im.room.ImWheelGameActionBean;
import vchat.common.greendao.im.room.ImWheelGameAskBean;
import vchat.common.greendao.im.room.ImWheelGameStartBean;
import vchat.common.greendao.invitefriend.InviteFriendBean;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayConversation.DisplayConversationType;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.live.LiveShowManager;
import vchat.common.log.monitor.MonitorDataManager;
import vchat.common.manager.CallHistoryManager;
import vchat.common.manager.CmdMessageManager;
import vchat.common.manager.ContactUpdateManager;
import vchat.common.manager.RewardManager;
import vchat.common.manager.UploadManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VideoConflictManager;
import vchat.common.manager.VipManager;
import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RongyunException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.provider.ProviderFactory;
import vchat.common.provider.StorageProvider;
import vchat.common.provider.contacts.IRelationProvider;
import vchat.common.report.BranchReport;
import vchat.common.report.FirebaseReportKt;
import vchat.common.util.FMUtil;
import vchat.common.util.LogMonitor;
import vchat.common.util.LogMonitorTag;
import vchat.common.util.MessageNotificationSender;
import vchat.common.video.VideoMatchMessageManager;
import vchat.common.voice.manager.RoomMessageManager;
import vchat.common.voice.manager.WheelGameManager;

/**
 * One shared instance comes from getInstance. Most work happens inside library callbacks and
 * RxTools2Kt background jobs, whose results come back through IExec.onSuccess or onError.
 */
public class RongyunUtily {
    /**
     * Created lazily by getInstance.
     */
    private static RongyunUtily instance = null;

    /**
     * Set by init. wakeUpScreen and the incoming-call page use it, so call handling that runs
     * before init gets a null context.
     */
    private Context appContext;
    /**
     * Used to throttle call handling. A call message that arrives within 3 seconds of this time is
     * cached instead of handled, and a kicked-offline status within 10 seconds of it is ignored.
     */
    private long lastCallTime = 0L;

    /**
     * Shared connection flag. It is set true on CONNECTED, on connect success and on any received
     * message. It is set false on disconnect, network loss, kick-off, a token error and connect
     * failure.
     */
    public static boolean imConnected;
    /**
     * Turned on by a successful connectIm. Until then cacheCallMessage drops call messages instead
     * of keeping them.
     */
    public static boolean callCacheEnabled;
    /**
     * Set true when the library reports its local database open or when connect succeeds. logout2
     * clears it.
     */
    public static boolean databaseOpened;

    /**
     * Callback for operations that end in one value or a library error code.
     */
    public interface RongResultCallBack<T> {
        void onSuccess(T t);

        void onError(RongIMClient.ErrorCode errorCode);
    }

    /**
     * Callback for the send flow. onAttached fires when the library has stored the message before
     * sending it. onSuccess gets the sent copy. onError2 gets the failed copy and its error, which
     * may be a library ErrorCode or another object.
     */
    public interface RongMessageCallback<T> {
        void onSuccess(T t);

        void onError2(T t, Object errorCode);

        void onAttached(T t);
    }

    /**
     * Adds upload progress and cancel reports. Only SendMediaMessageCallBack delivers these.
     */
    public interface RongMessageCallbackWithUpload<T> extends RongMessageCallback<T> {
        void onProgress(T t,int progress);
        void onCanceled(T t);
    }

    /**
     * onPreSend gets the stored outgoing message in handleOutgoingMessage, before the pre-handler
     * runs and before anything is sent.
     */
    public interface RongPreMessageCallbackWithUpload<T> extends RongMessageCallbackWithUpload<T> {
        void onPreSend(T t);
    }

    /**
     * Hook that runs before handleOutgoingMessage sends a message. The send happens only when the
     * hook calls ActionResult.onResult; passing null keeps the original content, and a non-null
     * content replaces it.
     */
    public interface RongMessagePreHandler {
        void onPreHandle(ActionResult actionResult);
        interface ActionResult{
            void onResult(MessageContent messageResult);
        }
    }

    /**
     * Call messages held back while more messages are queued or just after a call. Created on
     * first use, and only while callCacheEnabled is true.
     */
    private ArrayList<ImCallMessageBean> pendingCallMessages;
    /**
     * Hang-up call messages collected by cacheHangUpMessage. The list is created on the first call
     * of that method, even when that message is not a hang-up.
     */
    private ArrayList<ImCallMessageBean> hangUpCallMessages;

    /**
     * Gets the outcome of connect. Success carries the library's user id. A library error and an
     * incorrect token both become onConnectFailed. onDatabaseOpened reports the local database.
     */
    public interface ConnectImCallback {
        void onConnectSuccess(String userId);
        void onConnectFailed();
        void onDatabaseOpened();
    }

    /**
     * No-op result handler used when deleting call-invitation messages from local storage, where
     * the outcome is not checked.
     */
    private RongIMClient.ResultCallback<Boolean> deleteCallback = new RongIMClient.ResultCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean aBoolean) {
        }

        @Override
        public void onError(RongIMClient.ErrorCode e) {
        }
    };

    /**
     * Wraps one message in a list so the shared conversion in toDisplayMessages can attach the
     * sender. It reads the first item, so it relies on that conversion returning at least one.
     */
    final DisplayMessage toDisplayMessage(Message message) {
        ArrayList<Message> messages = new ArrayList<>(1);
        messages.add(message);
        // The library conversation type value is passed where a DisplayConversationType value is
        // expected. The class converts between the two enums by value with setValue.
        List<DisplayMessage> displayMessageList = toDisplayMessages(messages, message.getConversationType().getValue(), message.getTargetId());
        return displayMessageList.get(0);
    }

    /**
     * Lazy singleton with a second null check inside a lock on the class, so two threads starting
     * together still create only one instance.
     */
    public static RongyunUtily getInstance() {
        if (instance == null) {
            synchronized (RongyunUtily.class) {
                if (instance == null) {
                    instance = new RongyunUtily();
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * Builds display messages and attaches user info. Private and system chats have only two
     * parties, so the peer is looked up once. Other types batch-load every sender and
     * group-notification user with one getUsersByRyIds call. The output keeps the input order.
     */
    private List<DisplayMessage> toDisplayMessages(List<Message> messages, int type, String targetId) {
        List<DisplayMessage> displayMessages = new ArrayList<>(messages.size());
        UserBase targetUser;
        if (type == DisplayConversation.DisplayConversationType.PRIVATE.getValue()
                || type == DisplayConversation.DisplayConversationType.SYSTEM.getValue()) {
            // The current user's profile, converted once, is shown for every message the peer did
            // not send.
            UserInfo userInfo = UserManager.getInstance().getUser();
            UserBase self = UserBase.fromUser(userInfo);
            targetUser = null;
            for (Message message : messages) {
                // The peer lookup runs on the first message only. If the peer is unknown, the
                // method returns the list built so far, which is still empty at this point,
                // whatever the number of messages.
                if (targetUser == null) {
                    targetUser = ProviderFactory.getInstance().getRelationProvider().getUserByRyId(targetId);

                    if (targetUser == null){
                        return displayMessages;
                    }
                }
                DisplayMessage displayMessage = DisplayMessage.obain(message);
                // A message counts as the peer's when the peer sent it, or when it is a call
                // message whose start_user_id differs from the current user's id. For example, a
                // stored call record started by the peer shows the peer even if the local copy
                // lists the current user as sender. Everything else shows the current user.
                if (targetId.equals(message.getSenderUserId()) || (message.getContent() instanceof ImCallMessageBean && ((ImCallMessageBean)message.getContent()).start_user_id != userInfo.userId)) {
                    displayMessage.setUserInfo(targetUser);
                } else {
                    displayMessage.setUserInfo(self);
                }
                displayMessages.add(displayMessage);
            }
        } else {
            // Other conversation types, such as groups. The ids collected here feed one bulk
            // lookup below instead of one query per message.
            List<String> rongyunIds = new ArrayList<>(messages.size());
            targetUser = null;
            for (Message message : messages) {
                DisplayMessage displayMessage = DisplayMessage.obain(message);

                boolean addUserId = true;
                // A linear scan keeps sender ids unique. Ids from group notifications are appended
                // without this check, so the list can hold repeats.
                for (String se : rongyunIds) {
                    if (se.equals(message.getSenderUserId())) {
                        addUserId = false;
                        break;
                    }
                }
                if (addUserId) {
                    rongyunIds.add(message.getSenderUserId());
                }

                if (displayMessage.getContent() instanceof ImGroupNtfMessageBean) {
                    ImGroupNtfMessageBean msgBean = (ImGroupNtfMessageBean) displayMessage.getContent();

                    // A group notification names an operator and target members. Their ids are
                    // loaded too, so fillGroupNtfUsers can show their names.
                    if (msgBean.getGroupNtfData() != null) {
                        List<String> currentRongYunIds = msgBean.getGroupNtfData().getAllRongYunIds();
                        rongyunIds.addAll(currentRongYunIds);
                        rongyunIds.add(msgBean.getOperatorUserId());
                    }
                }
                displayMessages.add(displayMessage);
            }
            // One provider call for all ids. Users absent from local storage are simply missing
            // from the map.
            Map<String, UserBase> userBaseMap = ProviderFactory.getInstance().getRelationProvider().getUsersByRyIds(rongyunIds);
            // One blank UserBase shared by every message whose sender is unknown.
            UserBase base = new UserBase();
            for (DisplayMessage displayMessage : displayMessages) {
                UserBase u = userBaseMap.get(displayMessage.getSenderUserId());
                // The notification's member names are filled before the sender check, so they are
                // set even when the sender itself is unknown.
                if (displayMessage.getContent() instanceof ImGroupNtfMessageBean) {
                    fillGroupNtfUsers((ImGroupNtfMessageBean) displayMessage.getContent(), userBaseMap);
                }
                // Unknown sender: show the blank user and ask ContactUpdateManager to fetch the
                // user with no callback. This list is not updated when that fetch finishes.
                if (u == null) {
                    displayMessage.setUserInfo(base);
                    ContactUpdateManager.getInstance().getUserInfoByRyId(displayMessage.getSenderUserId(), null);
                    continue;
                }
                displayMessage.setUserInfo(u);
            }
        }
        return displayMessages;
    }

    /**
     * Used for messages the current user sent, so no provider lookup is needed.
     */
    private DisplayMessage toSelfDisplayMessage(Message message) {
        DisplayMessage displayMessage = DisplayMessage.obain(message);
        UserBase self = UserBase.fromUser(UserManager.getInstance().getUser());
        displayMessage.setUserInfo(self);
        return displayMessage;
    }

    /**
     * Turns the screen on for an incoming call. It disables the keyguard, then acquires and at
     * once releases a dim-screen wake lock whose ACQUIRE_CAUSES_WAKEUP flag lights the screen as
     * it is acquired.
     */
    private static void wakeUpScreen(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");
        //解锁
        keyguardLock.disableKeyguard();
        //获取电源管理器对象
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        wl.acquire();
        wl.release();
    }

    /**
     * Registers one connection listener with the library. It keeps imConnected in step and posts
     * ImServiceConnectChangeEvent with state 2 for connected and state 1 for disconnected or no
     * network.
     */
    public void setConnectionListener() {
        RongIMClient.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
                switch (connectionStatus) {
                    case CONNECTED:
                        imConnected = true;
                        ImServiceConnectChangeEvent event2 = new ImServiceConnectChangeEvent();
                        event2.state = 2;
                        EventBus.getDefault().post(event2);
                        break;
                    case DISCONNECTED:
                        ImServiceConnectChangeEvent event = new ImServiceConnectChangeEvent();
                        event.state = 1;
                        EventBus.getDefault().post(event);
                        Log.e("qchat", "disconnect");
                        imConnected = false;
                        break;
                    case KICKED_OFFLINE_BY_OTHER_CLIENT:
                        // Within 10 seconds of lastCallTime the kick-off is ignored and
                        // imConnected keeps its value. Otherwise the user sees a toast and is
                        // logged out of the room and the account.
                        if (System.currentTimeMillis() - lastCallTime < 10 * 1000) {
                            return;
                        }
                        imConnected = false;
                        ToastUtils.showShort(R.string.core_login_on_other_client);
                        FMUtil.exitRoomAndLogout();
                        break;
                    case NETWORK_UNAVAILABLE:
                        ImServiceConnectChangeEvent event1 = new ImServiceConnectChangeEvent();
                        event1.state = 1;
                        EventBus.getDefault().post(event1);
                        Log.e("qchat", "disconnect");
                        imConnected = false;
                        break;
                    case TOKEN_INCORRECT:
                        // The flag drops first, so other code stops treating the link as usable
                        // while the reconnect below is attempted.
                        imConnected = false;
                        try {
                            // Reconnect with the stored token only when the library still reports
                            // connected or connecting. The user lookup or the token may be
                            // unavailable here, so any exception is swallowed.
                            if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED
                                    || RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING) {
                                connectIm(UserManager.getInstance().getUser().ryToken);
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                }
            }
        });
    }

    /**
     * Keeps call messages only when callCacheEnabled is true; before that they are dropped without
     * a trace.
     */
    private void cacheCallMessage(ImCallMessageBean callMessageBean) {
        if (callCacheEnabled) {
            if (pendingCallMessages == null) {
                pendingCallMessages = new ArrayList<>();
            }
            pendingCallMessages.add(callMessageBean);
        }
    }

    /**
     * The list is created whatever the call type, but only CALL_HANG_UP messages are added to it.
     */
    public void cacheHangUpMessage(ImCallMessageBean callMessageBean) {
        if (hangUpCallMessages == null) {
            hangUpCallMessages = new ArrayList<>();
        }
        if (callMessageBean.callType == ImCallMessageBean.CallType.CALL_HANG_UP) {
            hangUpCallMessages.add(callMessageBean);
        }
    }

    /**
     * Attaches the caller to the call bean so the call screen has their profile, then hands off to
     * CallManager.
     */
    private void openVideoCallPage(Context context, ImCallMessageBean callMessageBean, UserBase userInfo) {
        callMessageBean.sendToContact = userInfo;
        CallManager.getInstance().receiveCall(callMessageBean, context);
    }

    /**
     * Fills display names in a group notification from the preloaded user map. The operator entry
     * is rebuilt on every call from its user id and library id. A nickname is set only when the
     * map has that user, so an absent user keeps whatever nickname the bean already holds.
     */
    private void fillGroupNtfUsers(ImGroupNtfMessageBean imGroupNtfMessageBean, Map<String, UserBase> userBaseMap) {
        ImGroupNtfMessageBean.GroupNtfData groupNtfData = imGroupNtfMessageBean.getGroupNtfData();
        if (groupNtfData == null) {
            return;
        }
        groupNtfData.operatorUser = new ChatContractBean();
        groupNtfData.operatorUser.user_id = groupNtfData.operatorUserId;
        groupNtfData.operatorUser.ry_id = imGroupNtfMessageBean.getOperatorUserId();

        UserBase operatorBase = userBaseMap.get(imGroupNtfMessageBean.getOperatorUserId());
        if (operatorBase != null) {
            groupNtfData.operatorUser.nickname = operatorBase.getShowRemarkName(); // 在群中显示的nickname
        }

        // Target members and the group's member list are filled the same way, and each is skipped
        // when null.
        if (groupNtfData.targetMembers != null) {
            for (GroupChatMember groupChatMember : groupNtfData.targetMembers) {
                UserBase memberBase = userBaseMap.get(groupChatMember.getRyId());
                if (memberBase != null) {
                    groupChatMember.setNickname(memberBase.getShowRemarkName()); // 在群中显示的nickname
                }
            }
        }

        if (groupNtfData.groupInfo != null && groupNtfData.groupInfo.getMembers() != null) {
            for (GroupChatMember member : groupNtfData.groupInfo.getMembers()) {
                UserBase memberBase = userBaseMap.get(member.getRyId());
                if (memberBase != null) {
                    member.setNickname(memberBase.getShowRemarkName()); // 在群中显示的nickname
                }
            }
        }
    }

    /**
     * Applies reward counts in the background. module_type 1 updates the newbie count and 2 the
     * nearby count; any other type is ignored. The returned value and both result callbacks go
     * unused.
     */
    private void handleRewardCount(final ImRewardCountNtf data) {
        RxTools2Kt.execAsync(new IExec() {
            public Object doInBackground() {
                Iterator iterator = data.getData().iterator();

                while(iterator.hasNext()) {
                    ImRewardCountNtf.Item item = (ImRewardCountNtf.Item)iterator.next();
                    if (item.getModule_type() == 1) {
                        RewardManager.getInstance().updateRewardCount("newbie", item.getReward_count(), StorageProvider.getInstance().getStorageContext(null), true);
                    } else if (item.getModule_type() == 2) {
                        RewardManager.getInstance().updateRewardCount("nearby", item.getReward_count(), StorageProvider.getInstance().getStorageContext(null), true);
                    }
                }

                return false;
            }

            public void onSuccess(Object o) {
            }

            public void onError(@NotNull LocaleException localeException) {
            }
        });
    }

    /**
     * Forwards match-call content, with the library's pending count and the sent time, to
     * VideoMatchMessageManager.
     */
    private void handleMatchCall(MessageContent content, int leftCount, long sendTime) {
        VideoMatchMessageManager.getInstance().onMatchMessageReceived(content, leftCount, sendTime);
    }

    /**
     * Sends a message that already sits in local storage. It converts the message to a
     * DisplayMessage in the background, then sets the extra and the given fakeId, reports
     * onPreSend, and lets preHandler supply replacement content before the send. preHandler is
     * called with no null check, so callers must pass one.
     */
    private void handleOutgoingMessage(final Message message, final int fakeId, final MessageExtra extra, final RongMessageCallback callback, final RongMessagePreHandler preHandler) {
        RxTools2Kt.execWithTag(new IExec<DisplayMessage>() {
            public DisplayMessage doInBackground() {
                return RongyunUtily.this.toDisplayMessage(message);
            }

            public void onSuccess(DisplayMessage displayMessage) {
                displayMessage.setMessageExtra(extra);
                // The fakeId passed in is written onto media content so every later callback
                // carries the id the caller assigned.
                if (displayMessage.getContent() instanceof BaseMediaMessageBean) {
                    ((BaseMediaMessageBean)displayMessage.getContent()).fakeId = fakeId;
                }

                // Only the pre-send variant of the callback hears about the message before it goes
                // out.
                if (callback != null && callback instanceof RongyunUtily.RongPreMessageCallbackWithUpload) {
                    ((RongyunUtily.RongPreMessageCallbackWithUpload)callback).onPreSend(displayMessage);
                }

                preHandler.onPreHandle(new RongMessagePreHandler.ActionResult() {
                    public void onResult(MessageContent messageContent) {
                        // The outgoing message is rebuilt from the display copy at the moment the
                        // pre-handler answers. A non-null result replaces the content; null keeps
                        // it.
                        Message outgoing = displayMessage.transformToMessage();
                        if (messageContent != null) {
                            outgoing.setContent(messageContent);
                        }
                        // Push text and push data come from the final content, so replaced content
                        // also gets matching push text.
                        String pushContent = PushUtil.getPushContent(outgoing.getContent());
                        String pushData = PushUtil.getPushData(outgoing.getContent());
                        // BaseMessageBean content goes through sendMessage. Any other content is
                        // treated as media and uploaded with sendMediaMessage. Both callbacks
                        // carry the fakeId.
                        if (outgoing.getContent() instanceof BaseMessageBean) {
                            RongIMClient.getInstance().sendMessage(outgoing, pushContent, pushData, new RongyunUtily.SendMessageCallBack(callback, fakeId));
                        } else {
                            RongIMClient.getInstance().sendMediaMessage(outgoing, pushContent, pushData, new RongyunUtily.SendMediaMessageCallBack(callback, fakeId));
                        }
                    }
                });

            }

            // If the conversion fails, nothing is sent and the caller's callback is not told.
            public void onError(@NotNull LocaleException localeException) {
                LogUtil.info("alex_rongyun", "出错，后续该怎么处理");
            }
        }, RongyunUtily.class);
    }

    /**
     * Handles a call signal from a one-to-one chat. Age is server time minus sent time in whole
     * seconds. For example, a message sent 61,500 ms ago gives 61, which is over 60 and marks it
     * timed out, while 60,999 ms gives 60 and passes.
     */
    private void handleCallMessage(Message message, int left, UserBase senderUserInfo) {
        long nowCallTime = System.currentTimeMillis();
        long seconds = (ServerTimeManager.getInstance().getServerTime() - message.getSentTime()) / 1000L;
        Object messageContent = message.getContent();
        ImCallMessageBean callMessageBean = (ImCallMessageBean)messageContent;
        LogUtil.debug("alex_call", "收到了电话消息 uid" + callMessageBean.toString() + " leftCount:" + left + " intervalTime:" + seconds);
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_CALL).log("收到了电话消息 uid" + senderUserInfo.getUserId() + " leftCount:" + left + " intervalTime:" + seconds);
        boolean isCallTimeout = false;

        if (seconds > 60L) {
            LogUtil.debug("alex_call", "来电时间超过一分钟了,不处理");
            isCallTimeout = true;
        }

        // While more messages are queued (left above 0), or within 3 seconds of lastCallTime, the
        // message is cached instead of acted on. Otherwise its status is handled at once and, if
        // it is a hang-up, recorded.
        if (left > 0) {
            cacheCallMessage(callMessageBean);
        } else {
            if (nowCallTime - this.lastCallTime < 3000L) {
                cacheCallMessage(callMessageBean);
            } else {
                handleCallStatus(callMessageBean, senderUserInfo, message.getTargetId(), isCallTimeout);
                cacheHangUpMessage(callMessageBean);
            }
        }

        ImCallMessageBean.CallType callType = callMessageBean.callType;
        // Video and voice invitations are deleted from local storage after handling so they do not
        // appear in the chat. Other call types, such as hang-up and busy, are posted as received
        // messages.
        if (callType != ImCallMessageBean.CallType.CALL_VIDEO && callType != ImCallMessageBean.CallType.CALL_VOICE) {
            // Hang-ups with is_bridge above 0 are marked read, both in memory and in storage,
            // before being posted.
            if (callType == ImCallMessageBean.CallType.CALL_HANG_UP && ((ImCallMessageBean)message.getContent()).is_bridge > 0) {
                message.getReceivedStatus().setRead();
                RongIMClient.getInstance().setMessageReceivedStatus(message.getMessageId(), new ReceivedStatus(message.getReceivedStatus().getFlag()), null);
            }
            // No group info is passed, so postReceivedMessage also raises a notification for this
            // signal.
            postReceivedMessage(message, senderUserInfo, null, left);
        } else {
            RongIMClient.getInstance().deleteMessages(new int[]{message.getMessageId()}, this.deleteCallback);
        }
    }

    /**
     * Acts on one call signal. A hang-up ends the matching channel and a busy signal shows a
     * toast. A video or voice invitation opens the call page unless it timed out or has no channel
     * id, both of which are ignored, or another call is active, in which case a busy reply is
     * sent.
     */
    public void handleCallStatus(ImCallMessageBean callMessageBean, UserBase senderUserInfo, String targetId, boolean isCallTimeout) {
        String channelId = callMessageBean.channelId;
        LogMonitor monitor = LogMonitor.getInstance();
        LogMonitorTag tag = LogMonitorTag.VIDEO_CALL;
        monitor.getEngineForTag(tag).log("收到了电话消息 uid" + senderUserInfo.getUserId());
        ImCallMessageBean.CallType callType = callMessageBean.callType;
        if (callType != ImCallMessageBean.CallType.CALL_VIDEO && callType != ImCallMessageBean.CallType.CALL_VOICE) {
            if (callType == ImCallMessageBean.CallType.CALL_HANG_UP) {
                CallManager.getInstance().onRemoteHangUp(callMessageBean.channelId);
            } else if (callType == ImCallMessageBean.CallType.CALL_BUSY) {
                CallManager.getInstance().showBusyToast();
            }
        } else if (!isCallTimeout && !TextUtils.isEmpty(channelId)) {
            // A conflict means the device is already in a call or video session, so the caller
            // gets a busy reply instead of a ringing screen.
            if (VideoConflictManager.Companion.getInstance().hasConflict()) {
                LogMonitor.getInstance().getEngineForTag(tag).warn("我正在忙，告诉对方忙线");
                sendBusyMessage(senderUserInfo.getUserId(), callMessageBean.callType, callMessageBean, targetId);
            } else {
                // The screen is woken before the call page opens, so the page shows on a locked
                // device.
                wakeUpScreen(appContext);
                LogMonitor.getInstance().getEngineForTag(tag).log("去视频页面了");
                openVideoCallPage(appContext, callMessageBean, senderUserInfo);
            }
        }
    }

    /**
     * Handles friend-invite notifications. In the background it reads the cached operator before
     * saving the new copy, so the old relation decides whether an accepted invite adds a friend
     * tip. It stores the invite unless the operation deletes it, and for a new request asks the
     * server whether auto-friend is on.
     */
    private void handleInviteNotification(final ImInviteNtfMessageBean inviteBean) {
        LogUtil.info("samrelation", "imInviteNtfMessageBean = " + inviteBean.getOperationUser() +
                "  " + inviteBean.getOperation() + "  " + UserManager.getInstance().getUser().userId +
                "  " + UserManager.getInstance().getUser().getNickname());
        RxTools2Kt.execWithTag(new IExec<Pair<UserBase, Boolean>>() {
            public Pair<UserBase, Boolean> doInBackground() {
                IRelationProvider provider = ProviderFactory.getInstance().getRelationProvider();
                UserBase operationUserCacheInfo = provider.getUser(inviteBean.getOperationUser().getUserId());
                provider.saveUser(inviteBean.getOperationUser());
                if (inviteBean.getOperation().equals("AcceptResponse")) {
                    // A tip is inserted only when the operator was not cached or was not yet a
                    // friend, so an existing friend does not get a second tip.
                    if (operationUserCacheInfo == null || !UserBase.isOwnerFriend(operationUserCacheInfo.getRelation())) {
                        RongyunUtily.this.sendFriendTip(inviteBean.getOperationUser().getRyId(), IMConstants.ADD_FRIEND_TIP, DisplayConversationType.PRIVATE, null);
                    }
                } else if (inviteBean.getOperation().equals("ShareAcceptResponse")) {
                    // A share acceptance inserts a greeting as if the operator had sent it.
                    RongyunUtily.this.sendGreeting(inviteBean.getOperationUser().getRyId(), IMConstants.GREETING_SHARE_ACCEPT);
                }

                if (!inviteBean.getOperation().equals("DeleteResponse")) {
                    ProviderFactory.getInstance().getInviteFriendProvider().saveInviteFriend(InviteFriendBean.obtain(inviteBean));
                }

                // For a request, the pair's flag says whether to notify. It is true by default and
                // stays true on any failure of the server call. It becomes false when the server
                // reports auto-friend, and then relation 512 is stored for the operator.
                if ("Request".equals(inviteBean.getOperation())) {
                    boolean autoFriend = true;

                    try {
                        RestClientBuilder b = RestClient.builder();
                        b.url("/xchat.user/userApi/GetNotificationInfo");
                        NotificationResponse response = (NotificationResponse) b.build(NotificationResponse.class).execute();
                        if (response != null && response.isAutoFriend()) {
                            ProviderFactory.getInstance().getUserProvider().updateRelation(inviteBean.getOperationUser().getUserId(), 512);
                            autoFriend = false;
                        }
                    } catch (Exception ignored) {
                    }

                    return new Pair<>(inviteBean.getOperationUser(), autoFriend);
                } else {
                    // Other operations return no user, so onSuccess shows nothing for them.
                    return new Pair<>(null, Boolean.TRUE);
                }
            }

            public void onSuccess(Pair<UserBase, Boolean> pair) {
                UserBase operationUserInfo = pair.first;
                // A notification and an InviteUserNtfEvent go out only for a request that was not
                // auto-accepted.
                if (operationUserInfo != null && pair.second) {
                    MessageNotificationSender.getInstance().sendFriendRequestNotification(operationUserInfo);
                    EventBus.getDefault().post(new InviteUserNtfEvent(operationUserInfo));
                }
            }

            public void onError(@NotNull LocaleException localeException) {
            }
        }, RongyunUtily.class);
    }

    /**
     * Looks up the sender locally in the background, then dispatches. An unknown sender is fetched
     * through ContactUpdateManager; if that fetch fails, the message is never dispatched and no
     * event is posted.
     */
    private void handleMessageWithSender(final Message message, final int leftCount) {
        LogUtil.verbose("alex_rongyun", " leftCount:" + leftCount);
        RxTools2Kt.execWithTag(new IExec<UserBase>() {
            public UserBase doInBackground() {
                return ProviderFactory.getInstance().getRelationProvider().getUserByRyId(message.getSenderUserId());
            }

            public void onSuccess(UserBase userBase) {
                if (userBase != null) {
                    RongyunUtily.this.dispatchReceivedMessage(message, leftCount, userBase);
                } else {
                    ContactUpdateManager.getInstance().getUserInfoByRyId(message.getSenderUserId(), new IRequestCallBack<UserBase>() {
                        public void onSuccess(UserBase user) {
                            RongyunUtily.this.dispatchReceivedMessage(message, leftCount, user);
                        }

                        public void onError(UserBase response) {
                        }
                    });
                }

            }

            public void onError(@NotNull LocaleException localeException) {
            }
        }, RongyunUtily.class);
    }

    /**
     * Verification types 1 to 3 first refresh the current user's info. Every verification message
     * is then dispatched like a chat message.
     */
    private void handleVerificationMessage(Message message, int leftCount) {
        ImVerificationNtfMessage content = (ImVerificationNtfMessage)message.getContent();
        LogUtil.info("sam", "" + content);
        if (content.getVerification_type() >= 1 && content.getVerification_type() <= 3) {
            UserManager.getInstance().refreshUserInfoAsync();
        }

        handleMessageWithSender(message, leftCount);
    }

    /**
     * The PaySuccessEvent goes out first, then VIP state refreshes in the background. Purchase
     * reports go to the analytics services only when the bean carries pay info.
     */
    private void handlePaySuccess(PaySuccessMessageBean bean) {
        PaySuccessEvent event = new PaySuccessEvent();
        EventBus.getDefault().post(event);
        RxTools2Kt.exec(new IExec() {
            public Object doInBackground() {
                VipManager.Companion.getInstance().refresh();
                return null;
            }

            public void onSuccess(Object o) {
            }

            public void onError(@NotNull LocaleException localeException) {
            }
        });
        if (bean.getPayInfo() != null) {
            FirebaseReportKt.reportPurchase(KlCore.getContext(), bean.getPayInfo().getPrice(), bean.getPayInfo().getOrder_id(), bean.getPayInfo().getProduct_id(), bean.getPayInfo().getProduct_name());
            BranchReport.getInstance().reportPurchase(bean.getPayInfo().getPrice(), bean.getPayInfo().getOrder_id(), bean.getPayInfo().getProduct_id(), bean.getPayInfo().getProduct_name());
        }

    }

    /**
     * Stores the visitor record in the background. Its outcome is ignored.
     */
    private void handleVisitorInvite(final ImInviteNtfVisitor visitor) {
        LogUtil.info("sam", "访客" + visitor);
        RxTools2Kt.execWithTag(new IExec<Void>() {
            @Override
            public Void doInBackground() throws Exception {
                ProviderFactory.getInstance().getRelationProvider().saveVisitor(visitor);
                return null;
            }

            @Override
            public void onError(@NotNull LocaleException e) {
            }

            @Override
            public void onSuccess(Void response) {
            }
        }, RongyunUtily.class);
    }

    /**
     * Listener body for every received message; leftCount is the number of messages still queued
     * in the library. It returns true only when the message is filtered out and deleted. All other
     * paths, including a logged-out user, return false. Command messages go to CmdMessageManager
     * and then still continue through the checks below.
     */
    private boolean onReceiveMessage(Message message, int leftCount) {
        if (UserManager.getInstance().getUser() != null) {
            if ("RC:CmdMsg".equals(message.getObjectName())) {
                CmdMessageManager.getInstance().handleMessage(message, leftCount);
            }

            // A received message proves the link is up, so the flag and a state-2 event are set
            // here if the listener missed that change.
            if (!imConnected) {
                imConnected = true;
                ImServiceConnectChangeEvent event = new ImServiceConnectChangeEvent();
                event.state = 2;
                EventBus.getDefault().post(event);
            }

            // Messages from the helper account outside a system conversation are deleted at once.
            if (!shouldHandleMessage(message)) {
                deleteMessages2(new int[]{message.getMessageId()}, null);
                return true;
            }

            // Dispatch is by content class. The branches are exclusive and checked in order, and
            // any exception is only printed, so it never propagates to the library's listener.
            try {
                // Group notifications only log here. Their user names are filled when they are
                // later turned into display data.
                if (message.getContent() instanceof ImGroupNtfMessageBean) {
                    LogUtil.log("RYMESSAGE 收到群消息");
                } else if (message.getContent() instanceof ImInviteNtfMessageBean) {
                    handleInviteNotification((ImInviteNtfMessageBean) message.getContent());
                } else if (message.getContent() instanceof ImInviteNtfVisitor) {
                    handleVisitorInvite((ImInviteNtfVisitor) message.getContent());
                } else if (message.getContent() instanceof ImAddressUserRegisterNtfBean) {
                    // these notification types are received without further handling
                } else if (message.getContent() instanceof ImRecommendFriendBean) {
                } else if (message.getContent() instanceof ImRecommendGroupBean) {
                } else if (message.getContent() instanceof ImNtfMagicFace) {
                    UploadManager.INSTANCE.onMagicFaceResult((ImNtfMagicFace) message.getContent());
                } else if (message.getContent() instanceof ImVerificationNtfMessage) {
                    handleVerificationMessage(message, leftCount);
                } else if (message.getContent() instanceof PaySuccessMessageBean) {
                    handlePaySuccess((PaySuccessMessageBean) message.getContent());
                } else if (message.getContent() instanceof ImRoomTextBean
                        || message.getContent() instanceof ImRoomGiftBean
                        || message.getContent() instanceof ImRoomNtfBean
                        || message.getContent() instanceof ImRoomOperationBean
                        || message.getContent() instanceof ImDiceGameBean
                        || message.getContent() instanceof ImFingerGuessingGameBean
                        || message.getContent() instanceof ImRoomRankNtfBean) {
                    handleRoomMessage(message.getContent(), leftCount);
                } else if (message.getContent() instanceof ImNightClubActionBean
                        || message.getContent() instanceof ImNightClubEnterBean
                        || message.getContent() instanceof ImNightClubGiftBean
                        || message.getContent() instanceof ImNightClubCostBean) {
                    RoomMessageManager.getInstance().handleNightClubMessage(message.getContent(), leftCount);
                } else if (message.getContent() instanceof ImRewardCountNtf) {
                    handleRewardCount((ImRewardCountNtf) message.getContent());
                } else if (message.getContent() instanceof ImMatchCallMessageBean) {
                    handleMatchCall(message.getContent(), leftCount, message.getSentTime());
                } else if (message.getContent() instanceof ImWheelGameActionBean
                        || message.getContent() instanceof ImWheelGameAskBean
                        || message.getContent() instanceof ImWheelGameStartBean) {
                    WheelGameManager.getInstance().handleMessage(message.getContent());
                } else if (message.getContent() instanceof ImLogMonitorMessageBean) {
                    MonitorDataManager.getInstance().handleMessage((ImLogMonitorMessageBean) message.getContent());
                } else if (message.getContent() instanceof ImLiveRoomActionBean) {
                    LiveShowManager.Companion.getInstance().handleRoomAction((ImLiveRoomActionBean) message.getContent());
                } else if (isMediaOrCallContent(message.getContent())) {
                    handleMessageWithSender(message, leftCount);
                } else if (message.getContent() instanceof ImFreeGiftBean) {
                    FreeGiftEvent event = new FreeGiftEvent();
                    event.setTargetId(message.getTargetId());
                    event.setFreeGift((ImFreeGiftBean) message.getContent());
                    EventBus.getDefault().post(event);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return false;
    }

    /**
     * Posts a RecallMessageEvent for the recalled message. When the peer lookup returns nothing, a
     * blank user is attached so subscribers still get a message. It returns false to the library.
     */
    private boolean onRecallMessage(Message message, RecallNotificationMessage recallNotificationMessage) {
        RecallMessageEvent event = new RecallMessageEvent();
        ArrayList<Message> messages = new ArrayList<>(1);
        messages.add(message);
        List<DisplayMessage> displayMessages = toDisplayMessages(messages, message.getConversationType().getValue(), message.getTargetId());
        if (displayMessages.isEmpty()) {
            DisplayMessage displayMessage = DisplayMessage.obain(message);
            displayMessage.setUserInfo(new UserBase());
            event.message = displayMessage;
        } else {
            event.message = displayMessages.get(0);
        }
        EventBus.getDefault().post(event);
        return false;
    }

    /**
     * Attaches the sender to the display message and to its content, posts a GetMessageEvent, and
     * sends a notification unless group info was given.
     */
    final void postReceivedMessage(Message message, UserBase sendToContact, GroupChatInfo groupChatInfo, int leftCount) {
        DisplayMessage displayMessage = DisplayMessage.obain(message);
        displayMessage.setUserInfo(sendToContact);
        // BaseMediaMessageBean is checked first, so media content gets the sender through that
        // type's own field.
        if (displayMessage.getContent() instanceof BaseMediaMessageBean) {
            ((BaseMediaMessageBean)displayMessage.getContent()).sendToContact = sendToContact;
        } else if (displayMessage.getContent() instanceof BaseMessageBean) {
            ((BaseMessageBean)displayMessage.getContent()).sendToContact = sendToContact;
        }

        postMessageEvent(displayMessage, leftCount);
        notifyNewMessage(displayMessage, groupChatInfo);
    }

    /**
     * Group messages wait for group info. It comes from local storage if the group is known,
     * otherwise ContactUpdateManager fetches it; if that fetch fails, the message is dropped. The
     * group check comes first, so call content in a group is posted like any other message. In
     * other chats, call content goes to handleCallMessage.
     */
    final void dispatchReceivedMessage(final Message message, final int leftCount, final UserBase sendToContact) {
        if (message.getConversationType() == ConversationType.GROUP) {
            RxTools2Kt.execWithTag(new IExec<GroupChatInfo>() {
                public void onError(@NotNull LocaleException localeException) {
                    // Background failures are recorded for analytics; the message is not posted.
                    Analytics.getInstance().recordException2(localeException);
                }

                public GroupChatInfo doInBackground() {
                    return ProviderFactory.getInstance().getGroupChatProvider().hasGroupChat(null, message.getTargetId()) ? ProviderFactory.getInstance().getGroupChatProvider().getGroupChatInfo(null, message.getTargetId(), 4) : null;
                }

                public void onSuccess(GroupChatInfo groupChatInfo) {
                    if (groupChatInfo != null) {
                        RongyunUtily.this.postReceivedMessage(message, sendToContact, groupChatInfo, leftCount);
                    } else {
                        ContactUpdateManager.getInstance().getGroupChatInfo(message.getTargetId(), new IRequestCallBack<GroupChatInfo>() {
                            public void onSuccess(GroupChatInfo info) {
                                RongyunUtily.this.postReceivedMessage(message, sendToContact, info, leftCount);
                            }

                            public void onError(GroupChatInfo response) {
                            }
                        });
                    }

                }
            }, RongyunUtily.class);
        } else if (message.getContent() instanceof ImCallMessageBean) {
            handleCallMessage(message, leftCount, sendToContact);
        } else {
            postReceivedMessage(message, sendToContact, null, leftCount);
        }
    }

    /**
     * Every message shown in a chat, received or inserted, passes through here. Call messages are
     * also added to the call history.
     */
    private void postMessageEvent(DisplayMessage displayMessage, int leftCout) {
        LogUtil.debug("alex_messageevent", "postMessageEvent leftcount:" + leftCout);
        GetMessageEvent event = new GetMessageEvent();
        event.message = displayMessage;
        event.setMessageId(displayMessage.getMessageId());
        event.setTargetId(displayMessage.getTargetId());
        EventBus.getDefault().post(event);
        if (displayMessage!=null&&displayMessage.getContent() instanceof ImCallMessageBean) {
            CallHistoryManager.Companion.getInstance().addCallRecord(displayMessage);
        }
    }

    private void handleRoomMessage(MessageContent messageContent, int leftCount) {
        RoomMessageManager.getInstance().handleRoomMessage(messageContent, leftCount);
    }

    /**
     * Group messages need the group's info to build push text, so that lookup runs in the
     * background first. If it fails, the message is not sent and the callback is never called.
     * Other chats build their push text at once.
     */
    private void sendMessageWithPush(final Message message, final RongyunUtily.RongMessageCallback callback) {
        final String pushData = PushUtil.getPushData(message.getContent());
        if (message.getConversationType() == ConversationType.GROUP) {
            RxTools2Kt.execWithTag(new IExec<GroupChatInfo>() {
                public GroupChatInfo doInBackground() {
                    return ProviderFactory.getInstance().getGroupChatProvider().getGroupChatInfo(null, message.getTargetId(), 0);
                }

                public void onError(@NotNull LocaleException localeException) {
                    LogUtil.info("alex_rongyun", "出错，后续该怎么处理");
                }

                public void onSuccess(GroupChatInfo o) {
                    String pushContent = PushUtil.getGroupPushContent(message.getContent(), o);
                    sendMessageInternal(message, pushContent, pushData, callback);
                }
            }, RongyunUtily.class);
        } else {
            String pushContent = PushUtil.getPushContent(message.getContent());
            sendMessageInternal(message, pushContent, pushData, callback);
        }
    }

    /**
     * Hides system conversations other than the helper's, and hides the helper in any non-system
     * conversation. For example, the helper id as SYSTEM is shown, the helper id as PRIVATE is
     * hidden, and another user's SYSTEM conversation is hidden.
     */
    private boolean isConversationVisible(Conversation conversation) {
        if (conversation.getConversationType() == Conversation.ConversationType.SYSTEM
                && !conversation.getTargetId().equals(User.getHelper().getRyId())) {
            return false;
        } else {
            if (conversation.getTargetId().equals(User.getHelper().getRyId())
                    && conversation.getConversationType() != Conversation.ConversationType.SYSTEM) {
                return false;
            }
            return true;
        }
    }

    /**
     * Applies the helper rule of isConversationVisible to single messages: a message whose target
     * is the helper passes only in a system conversation.
     */
    private boolean shouldHandleMessage(Message message) {
        if (message.getTargetId().equals(User.getHelper().getRyId())
                && message.getConversationType() != Conversation.ConversationType.SYSTEM) {
            return false;
        }
        return true;
    }

    /**
     * Plain content, and voice content with no local file, go through sendMessage, because there
     * is nothing to upload. Everything else is uploaded with sendMediaMessage.
     */
    private void sendMessageInternal(Message message, String pushContent, String pushData, RongyunUtily.RongMessageCallback callback) {
        if (message.getContent() instanceof BaseMessageBean) {
            RongIMClient.getInstance().sendMessage(message, pushContent, pushData, new RongyunUtily.SendMessageCallBack(callback));
        } else if (message.getContent() instanceof ImVoiceBean && ((ImVoiceBean) message.getContent()).getLocalPath() == null) {
            RongIMClient.getInstance().sendMessage(message, pushContent, pushData, new RongyunUtily.SendMessageCallBack(callback));
        } else {
            RongIMClient.getInstance().sendMediaMessage(message, pushContent, pushData, new RongyunUtily.SendMediaMessageCallBack(callback));
        }
    }

    /**
     * Turns library conversations into display rows with users and groups attached. The first pass
     * drops hidden conversations and collects user and group ids. The second batch-loads users and
     * group infos, then keeps only rows whose user or group is known. Rows lacking data are left
     * out and a fetch is started, so a later reload can show them.
     */
    private List<DisplayConversation> toDisplayConversations(List<Conversation> conversations) {
        if (conversations == null) {
            return new ArrayList<>();
        }
        UserInfo userInfo = UserManager.getInstance().getUser();
        List<DisplayConversation> displayConversationList = new ArrayList<>(conversations.size());
        List<String> groupIds = new ArrayList<>();
        List<String> rongyunIds = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (!isConversationVisible(conversation)) {
                continue;
            }
            DisplayConversation displayConversation = DisplayConversation.obain(conversation);
            displayConversationList.add(displayConversation);
            DisplayMessage displayMessage = displayConversation.getMessage();
            // Users named in a group-notification preview are loaded too, so their names can be
            // filled below.
            if (displayMessage != null && displayMessage.getContent() instanceof ImGroupNtfMessageBean) {
                ImGroupNtfMessageBean msgBean = (ImGroupNtfMessageBean) displayMessage.getContent();

                if (msgBean.getGroupNtfData() != null) {
                    List<String> currentRongYunIds = msgBean.getGroupNtfData().getAllRongYunIds();
                    rongyunIds.addAll(currentRongYunIds);
                    rongyunIds.add(msgBean.getOperatorUserId());
                }
            }

            if (conversation.getConversationType() == Conversation.ConversationType.GROUP) {
                groupIds.add(conversation.getTargetId());
                // A group's sender id is collected only when its latest message id is non-zero.
                if (conversation.getLatestMessageId() != 0) {
                    rongyunIds.add(conversation.getSenderUserId());
                }
            } else {
                // For private and system rows the target is the peer, so the target's id is what
                // gets loaded.
                rongyunIds.add(conversation.getTargetId());
            }
        }

        Map<String, UserBase> userBaseMap = null;
        if (rongyunIds.size() != 0) {
            userBaseMap = ProviderFactory.getInstance().getRelationProvider().getUsersByRyIds(rongyunIds);
        }

        Map<String, GroupChatInfo> groupChatMap = null;
        if (groupIds.size() != 0) {
            groupChatMap = ProviderFactory.getInstance().getGroupChatProvider().getGroupChatInfos(null, groupIds, 4);
        }

        // The output can be shorter than the input: hidden rows and rows without loaded data are
        // left out.
        List<DisplayConversation> transformedList = new ArrayList<>(conversations.size());
        for (int i = 0; i < displayConversationList.size(); i++) {
            DisplayConversation displayConversation = displayConversationList.get(i);
            if (displayConversation.getConversationType() == DisplayConversation.DisplayConversationType.GROUP) {
                if (groupChatMap != null) {
                    GroupChatInfo groupChatInfo = groupChatMap.get(displayConversation.getTargetId());
                    if (groupChatInfo != null) {
                        // Debug builds also skip groups loaded without members, and fetch them
                        // again.
                        if (BuildTypeUtil.isDebug() && (groupChatInfo.getMembers() == null || groupChatInfo.getMembers().size() == 0)) {
                            ContactUpdateManager.getInstance().getGroupChatInfo(displayConversation.getTargetId(), null);
                            continue;
                        }
                        displayConversation.setGroup(groupChatInfo);
                        // A group only gets here when groups were found. The user map is non-null
                        // then only if some id was collected, so it may still be null here.
                        UserBase senderUser = userBaseMap != null ? userBaseMap.get(displayConversation.getSenderUserId()) : null;
                        // Without a known sender, the preview message is cleared, so the row shows
                        // no last message.
                        if (senderUser != null && displayConversation.getMessage() != null) {
                            displayConversation.setMessageUser(senderUser);
                            if (displayConversation.getMessage().getContent() instanceof ImGroupNtfMessageBean) {
                                fillGroupNtfUsers((ImGroupNtfMessageBean) displayConversation.getMessage().getContent(), userBaseMap);
                            }
                        } else {
                            displayConversation.setMessage(null);
                        }
                        transformedList.add(displayConversation);
                    } else {
                        ContactUpdateManager.getInstance().getGroupChatInfo(displayConversation.getTargetId(), null);
                    }
                } else {
                    ContactUpdateManager.getInstance().getGroupChatInfo(displayConversation.getTargetId(), null);
                }
            } else {
                // Private and system rows use the target as the row's user. The preview shows the
                // target when the target sent it, otherwise the current user.
                if (userBaseMap != null) {
                    UserBase u = userBaseMap.get(displayConversation.getTargetId());
                    if (u != null) {
                        displayConversation.setConversationUser(u);
                        if (displayConversation.getMessage() != null) {
                            if (displayConversation.getTargetId().equals(displayConversation.getSenderUserId())) {
                                displayConversation.setMessageUser(u);
                            } else {
                                displayConversation.setMessageUser(UserBase.fromUser(userInfo));
                            }
                        }
                        transformedList.add(displayConversation);
                    } else {
                        ContactUpdateManager.getInstance().getUserInfoByRyId(displayConversation.getTargetId(), null);
                    }
                } else {
                    ContactUpdateManager.getInstance().getUserInfoByRyId(displayConversation.getTargetId(), null);
                    LogUtil.verbose("alex_rongyun", "没有用户信息，先不展示了");
                }
            }
        }
        return transformedList;
    }

    /**
     * Blocking wrapper around getConversationList: a latch with a count of one waits for either
     * callback. It returns the list, throws RongyunException for a library error code, and returns
     * null when the error carried no code or the wait was interrupted.
     */
    public List<DisplayConversation> getConversationListSync(final DisplayConversationType... types) {
        final Object[] results = new Object[1];
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        getConversationList(new IRequestCallBack() {
            public void onError(Object response) {
                results[0] = response;
                countDownLatch.countDown();
            }

            public void onSuccess(Object responseBody) {
                results[0] = responseBody;
                countDownLatch.countDown();
            }
        }, types);

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (results[0] != null) {
            if (results[0] instanceof RongIMClient.ErrorCode) {
                throw new RongyunException((RongIMClient.ErrorCode) results[0]);
            } else {
                return (List<DisplayConversation>) results[0];
            }
        }
        return null;
    }

    public void getConversationList(final IRequestCallBack requestCallBack, final DisplayConversationType... types) {
        Conversation.ConversationType[] conversationTypes;
        // With no types given, private, group and system conversations are loaded.
        if (types == null || types.length == 0) {
            conversationTypes = new Conversation.ConversationType[]{
                    Conversation.ConversationType.PRIVATE,
                    Conversation.ConversationType.GROUP,
                    Conversation.ConversationType.SYSTEM};
        } else {
            conversationTypes = new Conversation.ConversationType[types.length];
            for (int i = 0; i < types.length; i++) {
                // Each display type is mapped to the library type by its numeric value.
                conversationTypes[i] = Conversation.ConversationType.setValue(types[i].getValue());
            }
        }

        // Asks for one page of up to 200 conversations from start time 0. The conversion runs only
        // when a callback is present.
        RongIMClient.getInstance().getConversationListByPage(new RongIMClient.ResultCallback<List<Conversation>>() {
            public void onSuccess(final List<Conversation> conversations) {
                if (requestCallBack != null) {
                    RxTools2Kt.execInOrder(new IExec<List<DisplayConversation>>() {
                        public List<DisplayConversation> doInBackground() {
                            LogUtil.log("get conversation list => size:" + (conversations != null ? conversations.size() : 0));
                            return toDisplayConversations(conversations);
                        }

                        public void onError(@NotNull LocaleException localeException) {
                            requestCallBack.onError(null);
                        }

                        public void onSuccess(List<DisplayConversation> transformedConversations) {
                            if (transformedConversations != null) {
                                LogUtil.log("transform conversations success");
                                requestCallBack.onSuccess(transformedConversations);
                            } else {
                                LogUtil.log("transform conversations failed");
                                // A null conversion result is reported as an error with no code,
                                // which getConversationListSync turns into a null return.
                                requestCallBack.onError(null);
                            }
                        }
                    });
                }
            }

            public void onError(RongIMClient.ErrorCode errorCode) {
                LogUtil.log("get conversation list failed => errorCode:" + errorCode.getMessage());
                if (requestCallBack != null) {
                    requestCallBack.onError(errorCode);
                }
            }
        }, 0L, 200, conversationTypes);
    }

    /**
     * Loads one conversation and converts it with the shared transform. A null conversation
     * reports UNKNOWN. A conversation that the transform leaves out, because it is hidden or its
     * user or group is not loaded yet, calls neither callback.
     */
    public void getConversation2(DisplayConversationType type, String targetId, final IRequestCallBack requestCallBack) {
        Conversation.ConversationType conversationType = Conversation.ConversationType.setValue(type.getValue());
        RongIMClient.getInstance().getConversation(conversationType, targetId, new RongIMClient.ResultCallback<Conversation>() {
            public void onSuccess(final Conversation conversation) {
                if (conversation == null) {
                    if (requestCallBack != null) {
                        requestCallBack.onError(RongIMClient.ErrorCode.UNKNOWN);
                    }
                    return;
                }
                if (requestCallBack != null) {
                    RxTools2Kt.execInOrder(new IExec<DisplayConversation>() {
                        public DisplayConversation doInBackground() {
                            List<Conversation> pendingTransformed = new ArrayList<>(1);
                            pendingTransformed.add(conversation);
                            List<DisplayConversation> displayConversationList = toDisplayConversations(pendingTransformed);
                            if (displayConversationList != null && displayConversationList.size() > 0) {
                                return displayConversationList.get(0);
                            }
                            return null;
                        }

                        public void onError(@NotNull LocaleException localeException) {
                        }

                        public void onSuccess(DisplayConversation displayConversation) {
                            if (displayConversation != null) {
                                requestCallBack.onSuccess(displayConversation);
                            }
                        }
                    });
                }
            }

            public void onError(RongIMClient.ErrorCode errorCode) {
                if (requestCallBack != null) {
                    requestCallBack.onError(errorCode);
                }
            }
        });
    }

    /**
     * The conversation as a DisplayConversation through callback.onSuccess; an unknown
     * conversation or a library error goes to onError2 with the error.
     */
    public void loadConversation(DisplayConversationType type, String targetId, final RongMessageCallback callback) {
        // Adapts the request callback to RongMessageCallback. Errors arrive with a null message.
        getConversation2(type, targetId, new IRequestCallBack() {
            public void onSuccess(Object conversation) {
                if (callback != null) {
                    callback.onSuccess(conversation);
                }
            }

            public void onError(Object errorCode) {
                if (callback != null) {
                    callback.onError2(null, errorCode);
                }
            }
        });
    }

    /**
     * Fetches the conversation's peer (or group) again from the server, so the rows that show it
     * pick up its current name and picture.
     */
    public void refreshConversation(DisplayConversationType type, String targetId) {
        if (type == DisplayConversationType.GROUP) {
            ContactUpdateManager.getInstance().getGroupChatInfo(targetId, null);
        } else {
            ContactUpdateManager.getInstance().getUserInfoByRyId(targetId, null);
        }
    }

    /**
     * Recalls a sent message. Only private chats get push text for the recall; other conversation
     * types pass an empty string.
     */
    public void recallMessage2(DisplayMessage displayMessage, final RongResultCallBack recallCallBack) {
        Message message = displayMessage.transformToMessage();
        String recallMessageData = "";
        if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
            recallMessageData = PushUtil.getPushContentByType(message.getContent(), PushUtil.PushMessageType.RECALL);
        } else if (message.getConversationType() == Conversation.ConversationType.GROUP) {

        }
        RongIMClient.getInstance().recallMessage(message, recallMessageData, new RongIMClient.ResultCallback<RecallNotificationMessage>() {
            public void onSuccess(RecallNotificationMessage recallNotificationMessage) {
                if (recallCallBack != null) {
                    ImRecallNtfMessageBean imRecallNtfMessageBean = ImRecallNtfMessageBean.obain(recallNotificationMessage);
                    recallCallBack.onSuccess(imRecallNtfMessageBean);
                }
            }

            public void onError(RongIMClient.ErrorCode errorCode) {
                if (recallCallBack != null) {
                    recallCallBack.onError(errorCode);
                }
            }
        });
    }

    /**
     * Deletes local messages by id. The callback may be null.
     */
    public void deleteMessages2(int[] messageIds, final RongIMClient.ResultCallback<Boolean> recallCallBack) {
        RongIMClient.getInstance().deleteMessages(messageIds, recallCallBack);
    }

    /**
     * Sends a private message straight to the library, with PushUtil's push content as the push
     * text and its push data as the data, skipping the group lookup in sendMessageWithPush.
     */
    public void sendPrivateMessage(MessageContent messageBean, String targetId, final RongMessageCallback rongMessageCallback) {
        Message message = Message.obtain(targetId, ConversationType.PRIVATE, messageBean);
        String pushData = PushUtil.getPushContent(messageBean);
        String recallMessageData = PushUtil.getPushData(messageBean);
        RongIMClient.getInstance().sendMessage(message, pushData, recallMessageData, new RongyunUtily.SendMessageCallBack(rongMessageCallback));
    }

    /**
     * Stores content as a failed outgoing message without sending it. Media content gets a random
     * fakeId from 0 to 999,999,999 and keeps its extra; other content is stored without the extra.
     */
    public void sendFailedMessage(String targetId, MessageContent messageContent, MessageExtra messageExtra, DisplayConversationType type, RongResultCallBack<DisplayMessage> callBack) {
        if (messageContent instanceof BaseMediaMessageBean) {
            int fakeId = RandomUtils.nextInt(1000000000);
            ((BaseMediaMessageBean)messageContent).fakeId = fakeId;
            insertOutgoing(targetId, messageContent, messageExtra, SentStatus.FAILED, type, callBack);
        } else {
            insertOutgoing(targetId, messageContent, null, SentStatus.FAILED, type, callBack);
        }
    }

    /**
     * Keeps the context, sets the library's server endpoints ahead of initialising it, initialises
     * it, and registers the custom content classes so received messages decode into these beans.
     */
    public void init(final Context context) {
        appContext = context;
        if (!TextUtils.isEmpty("https://navsg01-glb.ronghub.com")) {
            RongIMClient.setServerInfo("https://navsg01-glb.ronghub.com", "https://up.qbox.me");
            RongIMClient.setStatisticDomain("https://statssg01-glb.ronghub.com");
        }
        RongIMClient.init(context, "YOUR_RONGCLOUD_APP_KEY");
        // All registrations share one try, so an exception skips the registrations after it and is
        // only printed.
        try {
            RongIMClient.registerMessageType(ImCallMessageBean.class);
            RongIMClient.registerMessageType(ImImageBean.class);
            RongIMClient.registerMessageType(ImVideoBean.class);
            RongIMClient.registerMessageType(ImVoiceBean.class);
            RongIMClient.registerMessageType(ImTextBean.class);
            RongIMClient.registerMessageType(ImInviteNtfMessageBean.class);
            RongIMClient.registerMessageType(ImTipBean.class);
            RongIMClient.registerMessageType(ImGiftBean.class);
            RongIMClient.registerMessageType(PaySuccessMessageBean.class);
            RongIMClient.registerMessageType(ImAddressUserRegisterNtfBean.class);
            RongIMClient.registerMessageType(ImInvisibleTipBean.class);
            RongIMClient.registerMessageType(ImInviteNtfVisitor.class);
            RongIMClient.registerMessageType(ImVerificationNtfMessage.class);
            RongIMClient.registerMessageType(ImRoomTextBean.class);
            RongIMClient.registerMessageType(ImRoomGiftBean.class);
            RongIMClient.registerMessageType(ImRoomOperationBean.class);
            RongIMClient.registerMessageType(ImRoomNtfBean.class);
            RongIMClient.registerMessageType(ImRewardCountNtf.class);
            RongIMClient.registerMessageType(ImDiceGameBean.class);
            RongIMClient.registerMessageType(ImFingerGuessingGameBean.class);
            RongIMClient.registerMessageType(ImAutoVoiceBean.class);
            RongIMClient.registerMessageType(ImMatchCallMessageBean.class);
            RongIMClient.registerMessageType(ImMatchLikeBean.class);
            RongIMClient.registerMessageType(ImWheelGameActionBean.class);
            RongIMClient.registerMessageType(ImWheelGameAskBean.class);
            RongIMClient.registerMessageType(ImWheelGameStartBean.class);
            RongIMClient.registerMessageType(ImRoomRankNtfBean.class);
            RongIMClient.registerMessageType(ImNightClubActionBean.class);
            RongIMClient.registerMessageType(ImNightClubEnterBean.class);
            RongIMClient.registerMessageType(ImNightClubGiftBean.class);
            RongIMClient.registerMessageType(ImNightClubCostBean.class);
            RongIMClient.registerMessageType(ImLogMonitorMessageBean.class);
            RongIMClient.registerMessageType(ImLiveRoomActionBean.class);
            RongIMClient.registerMessageType(ImFreeGiftBean.class);
            RongIMClient.registerMessageType(ImVideoMatchTipBean.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a greeting text as if the given user had sent it, in that user's private chat. It is
     * stored locally and not sent. An unknown type leaves the text content unset.
     */
    public void sendGreeting(String senderId, String type) {
        String targetId = UserManager.getInstance().getUser().ryId;
        ImTextBean imTextBean = new ImTextBean();
        if (type.equals(IMConstants.GREETING_SHARE_ACCEPT)) {
            imTextBean.content = "Hey! I'm here, let's chat!";
        } else if (type.equals(IMConstants.GREETING_WAITING)) {
            imTextBean.content = "Hi! I'll be right here waiting for you!";
        }
        insertReceivedMessage(senderId, senderId, imTextBean, DisplayConversationType.PRIVATE, null);
    }

    /**
     * Stores a received message locally, with no network traffic. After the insert, the extra is
     * saved as a string, then the message is converted in the background, posted as a
     * GetMessageEvent with a left count of 0, and passed to the callback.
     */
    public void insertIncomingMessage2(String targetId, String senderId, final MessageContent messageContent,
                                       final MessageExtra extra, ReceivedStatus receivedStatus, long sentTime, DisplayConversationType type,
                                       final RongResultCallBack<DisplayMessage> resultCallBack) {
        ConversationType conversationType = ConversationType.setValue(type.getValue());
        RongIMClient.getInstance().insertIncomingMessage(conversationType, targetId, senderId, receivedStatus, messageContent, sentTime, new RongIMClient.ResultCallback<Message>() {
            public void onSuccess(final Message message) {
                // The extra is written to storage without waiting, and it is also set on the
                // display copy, so the event carries it either way.
                if (extra != null) {
                    String extraStr = extra.toString();
                    RongIMClient.getInstance().setMessageExtra(message.getMessageId(), extraStr, null);
                }

                RxTools2Kt.execWithTag(new IExec<DisplayMessage>() {
                    public DisplayMessage doInBackground() {
                        return toDisplayMessage(message);
                    }

                    public void onSuccess(DisplayMessage displayMessage) {
                        displayMessage.setMessageExtra(extra);
                        postMessageEvent(displayMessage, 0);
                        if (resultCallBack != null) {
                            resultCallBack.onSuccess(displayMessage);
                        }
                    }

                    public void onError(@NotNull LocaleException localeException) {
                    }
                }, RongyunUtily.this.getClass());
            }

            public void onError(RongIMClient.ErrorCode errorCode) {
                if (resultCallBack != null) {
                    resultCallBack.onError(errorCode);
                }
            }
        });
    }

    public void insertReceivedMessage(String targetId, String senderId, MessageContent messageContent, DisplayConversationType conversationType, RongResultCallBack<DisplayMessage> resultCallBack) {
        // Local time minus the library's delta gives a time on the server clock. For example, a
        // local time of 1,000,500 ms with a delta of 500 gives 1,000,000. A zero status flag is
        // stored.
        long sentTime = System.currentTimeMillis() - RongIMClient.getInstance().getDeltaTime();
        insertIncomingMessage2(targetId, senderId, messageContent, null, new ReceivedStatus(0), sentTime, conversationType, resultCallBack);
    }

    /**
     * The IS_FRIEND tip is only stored locally, as an outgoing message with SENT status, through
     * sendMessage2; it is not transmitted.
     */
    public void sendFriendTip(String targetId, String text, DisplayConversationType conversationType, RongResultCallBack<DisplayMessage> resultCallBack) {
        ImTipBean imTipBean = ImTipBean.obtain(text, ImTipBean.ImTipType.IS_FRIEND);
        sendMessage2(targetId, imTipBean, conversationType, resultCallBack);
    }

    /**
     * Outgoing counterpart of insertIncomingMessage2. It stores the message with the given status
     * and time, saves the extra, then posts the converted copy and returns it to the callback.
     */
    public void insertOutgoingMessage2(String targetId, MessageContent messageContent, final MessageExtra extra, SentStatus sentStatus, long sentTime, DisplayConversationType conversationType, final RongResultCallBack<DisplayMessage> resultCallBack) {
        ConversationType type = ConversationType.setValue(conversationType.getValue());
        RongIMClient.getInstance().insertOutgoingMessage(type, targetId, sentStatus, messageContent, sentTime, new RongIMClient.ResultCallback<Message>() {
            public void onSuccess(final Message message) {
                if (extra != null) {
                    String extraStr = extra.toString();
                    RongIMClient.getInstance().setMessageExtra(message.getMessageId(), extraStr, null);
                }

                RxTools2Kt.execWithTag(new IExec<DisplayMessage>() {
                    public DisplayMessage doInBackground() {
                        return toDisplayMessage(message);
                    }

                    public void onSuccess(DisplayMessage displayMessage) {
                        displayMessage.setMessageExtra(extra);
                        postMessageEvent(displayMessage, 0);
                        if (resultCallBack != null) {
                            resultCallBack.onSuccess(displayMessage);
                        }

                    }

                    public void onError(@NotNull LocaleException localeException) {
                    }
                }, RongyunUtily.this.getClass());


            }

            public void onError(RongIMClient.ErrorCode errorCode) {
                if (resultCallBack != null) {
                    resultCallBack.onError(errorCode);
                }
            }
        });
    }

    /**
     * Uses the same server-clock time as insertReceivedMessage.
     */
    public void insertOutgoing(String targetId, MessageContent messageContent, MessageExtra extra, SentStatus sentStatus, DisplayConversationType type, final RongResultCallBack<DisplayMessage> resultCallBack) {
        long sentTime = System.currentTimeMillis() - RongIMClient.getInstance().getDeltaTime();
        insertOutgoingMessage2(targetId, messageContent, extra, sentStatus, sentTime, type, resultCallBack);
    }

    /**
     * Stores the content locally as already sent; nothing goes over the network.
     */
    public void sendMessage2(String targetId, MessageContent messageBean, DisplayConversationType type, RongResultCallBack<DisplayMessage> resultCallBack) {
        insertOutgoing(targetId, messageBean, null, SentStatus.SENT, type, resultCallBack);
    }

    /**
     * Sends the content to the target through the IM, so it reaches the other side; the callback
     * gets the sender's stored copy. No extra is attached to a sent message, and the sent status
     * is the IM's own.
     */
    public void sendMessage(String targetId, MessageContent messageBean, MessageExtra extra, SentStatus sentStatus, DisplayConversationType type, final RongResultCallBack<DisplayMessage> resultCallBack) {
        Message message = Message.obtain(targetId, ConversationType.setValue(type.getValue()), messageBean);
        sendMessageWithPush(message, new RongMessageCallback<DisplayMessage>() {
            @Override
            public void onSuccess(DisplayMessage displayMessage) {
                if (resultCallBack != null) {
                    resultCallBack.onSuccess(displayMessage);
                }
            }

            @Override
            public void onError2(DisplayMessage displayMessage, Object errorCode) {
                if (resultCallBack != null) {
                    // onError2 may carry an error that is not a library ErrorCode; it becomes
                    // UNKNOWN here.
                    resultCallBack.onError(errorCode instanceof RongIMClient.ErrorCode ? (RongIMClient.ErrorCode) errorCode : RongIMClient.ErrorCode.UNKNOWN);
                }
            }

            @Override
            public void onAttached(DisplayMessage displayMessage) {
            }
        });
    }

    /**
     * The content kinds that need the sender's profile before display. Null returns false.
     */
    boolean isMediaOrCallContent(MessageContent messageContent) {
        if (messageContent == null) {
            return false;
        } else return messageContent instanceof ImCallMessageBean ||
                messageContent instanceof ImImageBean ||
                messageContent instanceof ImVideoBean ||
                messageContent instanceof ImVoiceBean ||
                messageContent instanceof ImAutoVoiceBean ||
                messageContent instanceof ImTextBean ||
                messageContent instanceof ImGiftBean ||
                messageContent instanceof ImVideoMatchTipBean;
    }

    /**
     * Both listener results go back to the library unchanged.
     */
    public void setMessageListeners() {
        RongIMClient.setOnReceiveMessageListener((message, i) -> (onReceiveMessage(message, i)));
        RongIMClient.setOnRecallMessageListener((message, recallNotificationMessage) -> (onRecallMessage(message, recallNotificationMessage)));
    }


    /**
     * Connects and updates the shared flags. Success enables call caching, marks the link
     * connected and the database open, and posts state 2. Failure posts state 1.
     */
    public void connectIm(String ryToken) {
        connect(ryToken, new RongyunUtily.ConnectImCallback() {
            public void onConnectSuccess(String userId) {
                LogUtil.debug("alex_rongyun", "connect success");
                callCacheEnabled = true;
                imConnected = true;
                databaseOpened = true;
                ImServiceConnectChangeEvent event = new ImServiceConnectChangeEvent();
                event.state = 2;
                EventBus.getDefault().post(event);
            }

            public void onConnectFailed() {
                LogUtil.debug("alex_rongyun", "connect failed");
                imConnected = false;

                ImServiceConnectChangeEvent event = new ImServiceConnectChangeEvent();
                event.state = 1;
                EventBus.getDefault().post(event);
            }

            public void onDatabaseOpened() {
                LogUtil.debug("alex_rongyun", "rongyun database opened");
                databaseOpened = true;

                EventBus.getDefault().post(new RongyunDatabaseOpenedEvent());
            }
        });
    }

    /**
     * Resends a display message through the path that builds push text.
     */
    public void sendDisplayMessage(DisplayMessage displayMessage, RongMessageCallback messageCallback) {
        Message message = displayMessage.transformToMessage();
        sendMessageWithPush(message, messageCallback);
    }

    /**
     * Media sends carry the content's fakeId; other content uses 0.
     */
    public void sendMediaDisplayMessage(DisplayMessage displayMessage, RongMessageCallback messageCallback, RongMessagePreHandler preHandler) {
        int fakeId = 0;
        if (displayMessage.getContent() instanceof BaseMediaMessageBean) {
            fakeId = ((BaseMediaMessageBean) displayMessage.getContent()).fakeId;
        }
        Message message = displayMessage.transformToMessage();
        handleOutgoingMessage(message, fakeId, displayMessage.getMessageExtra(), messageCallback, preHandler);
    }

    /**
     * Raw send with push text, data and library callback supplied by the caller, so no events are
     * posted here.
     */
    public void sendPrivateMessageWithCallback(String targetId, MessageContent messageBean, String pushData, String recallMessageData, IRongCallback.ISendMessageCallback messageCallback) {
        Message message = Message.obtain(targetId, ConversationType.PRIVATE, messageBean);
        RongIMClient.getInstance().sendMessage(message, pushData, recallMessageData, messageCallback);

    }

    /**
     * Same raw send for chat rooms, addressed by room id.
     */
    public void sendChatRoomMessage(String roomId, MessageContent messageBean, String pushData, String recallMessageData, IRongCallback.ISendMessageCallback messageCallback) {
        Message message = Message.obtain(roomId, ConversationType.CHATROOM, messageBean);
        RongIMClient.getInstance().sendMessage(message, pushData, recallMessageData, messageCallback);
    }

    /**
     * Maps the library's four connect callbacks onto ConnectImCallback. onDatabaseOpened fires for
     * any open status, and only the status value is logged.
     */
    public void connect(String token, final ConnectImCallback connectImCallback) {
        Log.e("qchat", "connecting to rongyun");
        RongIMClient.connect(token, new RongIMClient.ConnectCallbackEx() {
            public void OnDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
                LogUtil.debug("alex_rongyun", "rongyun database open status:" + databaseOpenStatus.getValue());
                if (connectImCallback != null) {
                    connectImCallback.onDatabaseOpened();
                }
            }

            public void onError(RongIMClient.ErrorCode e) {
                LogUtil.debug("alex_rongyun", "rongyun connect error ");
                if (connectImCallback != null) {
                    connectImCallback.onConnectFailed();
                }
            }

            public void onTokenIncorrect() {
                LogUtil.debug("alex_rongyun", "rongyun connect error");
                if (connectImCallback != null) {
                    connectImCallback.onConnectFailed();
                }
            }

            public void onSuccess(String s) {
                LogUtil.debug("alex_rongyun", "rongyun connect success");
                if (connectImCallback != null) {
                    connectImCallback.onConnectSuccess(s);
                }
            }
        });
    }

    /**
     * Local history: up to count messages of the given object names, read in the FRONT direction
     * from dataTime, then converted.
     */
    public void getHistoryMessages2(long dataTime, final int conversationType, final String targetId, int count, List<String> objectNames, final IRequestCallBack requestCallBack) {
        ConversationType type = ConversationType.setValue(conversationType);
        RongIMClient.getInstance().getHistoryMessages(type, targetId, objectNames, dataTime, count, RongCommonDefine.GetMessageDirection.FRONT, new RongIMClient.ResultCallback<List<Message>>() {
            public void onSuccess(List<Message> messages) {
                dispatchHistoryMessages(messages, conversationType, targetId, requestCallBack);
            }

            public void onError(RongIMClient.ErrorCode errorCode) {
                if (requestCallBack != null) {
                    requestCallBack.onError(errorCode);
                }
            }
        });
    }

    /**
     * Server history from dataTime. objectNames is not used on this path.
     */
    public void getRemoteHistoryMessages2(long dataTime, final int conversationType, final String targetId, int count, List<String> objectNames, final IRequestCallBack requestCallBack) {
        ConversationType type = ConversationType.setValue(conversationType);
        RongIMClient.getInstance().getRemoteHistoryMessages(type, targetId, dataTime, count, new RongIMClient.ResultCallback<List<Message>>() {
            public void onSuccess(List<Message> messages) {
                dispatchHistoryMessages(messages, conversationType, targetId, requestCallBack);
            }

            public void onError(RongIMClient.ErrorCode errorCode) {
                if (requestCallBack != null) {
                    requestCallBack.onError(errorCode);
                }
            }
        });
    }

    /**
     * Converts a history page in the background. A null callback skips all work, a null list
     * yields an empty one, and a failed conversion calls no callback.
     */
    private void dispatchHistoryMessages(final List<Message> messages, final int type, final String targetId, final IRequestCallBack callBack) {
        if (callBack == null) {
            return;
        }
        if (messages == null) {
            callBack.onSuccess(new ArrayList<>());
        } else {
            RxTools2Kt.exec(new IExec<List<DisplayMessage>>() {
                public List<DisplayMessage> doInBackground() {
                    return toDisplayMessages(messages, type, targetId);
                }

                public void onError(@NotNull LocaleException localeException) {
                }

                public void onSuccess(List<DisplayMessage> result) {
                    if (result != null) {
                        callBack.onSuccess(result);
                    }
                }
            });
        }
    }

    /**
     * Builds the message from a raw conversation type value and sends it with push text.
     */
    public void sendMessageByType(int conversationType, String targetId, MessageContent messageBean, final RongMessageCallback sendMessageCallBack) {
        Message message = Message.obtain(targetId, ConversationType.setValue(conversationType), messageBean);
        sendMessageWithPush(message, sendMessageCallBack);
    }

    /**
     * Marks the conversation read in local storage and reports the library's result.
     */
    public void clearUnreadStatus(DisplayConversationType type, final String targetId, final RongResultCallBack resultCallBack) {
        ConversationType conversationType = ConversationType.setValue(type.getValue());
        RongIMClient.getInstance().clearMessagesUnreadStatus(conversationType, targetId, new RongIMClient.ResultCallback<Boolean>() {
            public void onSuccess(Boolean result) {
                if (resultCallBack != null) {
                    resultCallBack.onSuccess(result);
                }
            }

            public void onError(RongIMClient.ErrorCode errorCode) {
                if (resultCallBack != null) {
                    resultCallBack.onError(errorCode);
                }
            }
        });
    }

    /**
     * Clears local messages without a callback, so failures go unnoticed.
     */
    public void clearMessages2(DisplayConversationType type, final String conversationId) {
        ConversationType conversationType = ConversationType.setValue(type.getValue());
        RongIMClient.getInstance().clearMessages(conversationType, conversationId, null);
    }

    public void setReadTime(DisplayMessage displayMessage, long time, RongIMClient.OperationCallback callback) {
        RongIMClient.getInstance().setMessageReadTime(displayMessage.getMessageId(), time, callback);
    }

    /**
     * Writes the display copy's sent status back to storage.
     */
    public void setSentStatus(DisplayMessage displayMessage, final RongIMClient.ResultCallback<Boolean> callback) {
        Message message = displayMessage.transformToMessage();
        RongIMClient.getInstance().setMessageSentStatus(message, callback);
    }

    /**
     * On error, a new placeholder Object is passed as the message argument of onError2.
     */
    public void removeConversation2(DisplayConversationType type, String conversationId, final RongMessageCallback callback) {
        ConversationType conversationType = ConversationType.setValue(type.getValue());
        RongIMClient.getInstance().removeConversation(conversationType, conversationId, new RongIMClient.ResultCallback<Boolean>() {
            public void onError(RongIMClient.ErrorCode errorCode) {
                if (callback != null) {
                    callback.onError2(new Object(), errorCode);
                }
            }

            public void onSuccess(Boolean b) {
                if (callback != null) {
                    callback.onSuccess(b);
                }
            }
        });
    }

    /**
     * Replies busy on the caller's channel. The reply keeps the channel id, sets contact time 0
     * and the timeout hang-up type, records uid and the original call type, and goes out as a
     * private message with push text and no callback.
     */
    public void sendBusyMessage(long uid, ImCallMessageBean.CallType callType, ImCallMessageBean callMessageBean, String rongyunId) {
        ImCallMessageBean messageBackBean = new ImCallMessageBean();
        messageBackBean.callType = ImCallMessageBean.CallType.CALL_BUSY;
        messageBackBean.channelId = callMessageBean.channelId;
        messageBackBean.contact_time = 0L;
        messageBackBean.hang_up_type = ImCallMessageBean.HangUpType.TIME_OUT_CLOSE;
        messageBackBean.start_user_id = uid;
        messageBackBean.start_call_type = callType;
        sendMessageByType(DisplayConversationType.PRIVATE.getValue(), rongyunId, messageBackBean, null);
    }

    /**
     * Notifications are raised only when there is no group info. postReceivedMessage gets null
     * group info for non-group messages, so private chats notify and group chats do not.
     */
    public void notifyNewMessage(DisplayMessage displayMessage, GroupChatInfo groupChatInfo) {
        if (displayMessage != null && groupChatInfo == null) {
            MessageNotificationSender.getInstance().sendMessageNotification(displayMessage);
        }
    }

    /**
     * Logs out of the library and clears databaseOpened. imConnected is left to the connection
     * listener.
     */
    public void logout2() {
        RongIMClient.getInstance().logout();
        databaseOpened = false;
    }

    /**
     * Stores the message first with SENDING status and a server-clock time, then sends it through
     * handleOutgoingMessage. Media content gets its random fakeId before the insert, so the stored
     * copy carries it. A failed insert is ignored and nothing is sent.
     */
    public void sendMessageWithPreHandler(int conversationType, String targetId, final MessageContent messageBean, final MessageExtra extra, final RongMessageCallback callback, final RongMessagePreHandler rongMessagePreHandler) {
        long sentTime = System.currentTimeMillis() - RongIMClient.getInstance().getDeltaTime();
        ConversationType type = ConversationType.setValue(conversationType);
        final int fakeId = RandomUtils.nextInt(1000000000);
        if (messageBean instanceof BaseMediaMessageBean) {
            ((BaseMediaMessageBean) messageBean).fakeId = fakeId;
        }
        RongIMClient.getInstance().insertOutgoingMessage(type, targetId, SentStatus.SENDING, messageBean, sentTime, new RongIMClient.ResultCallback<Message>() {
            public void onSuccess(Message message) {
                if (extra != null) {
                    String extraStr = extra.toString();
                    RongIMClient.getInstance().setMessageExtra(message.getMessageId(), extraStr, null);
                }
                handleOutgoingMessage(message, fakeId, extra, callback, rongMessagePreHandler);
            }

            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });

    }

    /**
     * Copies the display copy's received-status flag into storage.
     */
    public void setReceivedStatus(DisplayMessage displayMessage, final RongIMClient.ResultCallback<Boolean> callback) {
        RongIMClient.getInstance().setMessageReceivedStatus(displayMessage.getMessageId(), new ReceivedStatus(displayMessage.getReceivedStatus().getFlag())
                , callback);
    }

    /**
     * Library send callback that turns each send stage into events and RongMessageCallback calls.
     * fakeId is 0 unless a value is given.
     */
    public class SendMessageCallBack implements IRongCallback.ISendMessageCallback {
        public int fakeId;
        public RongMessageCallback callback;

        SendMessageCallBack(RongMessageCallback callback) {
            this.callback = callback;
        }

        SendMessageCallBack(RongMessageCallback callback, int fakeId) {
            this.callback = callback;
            this.fakeId = fakeId;
        }

        public void onAttached(Message message) {
            LogUtil.debug("alex_rongyun", "rongyun onAttached mesasge");
            MessageContent messageContent = message.getContent();
            if (messageContent instanceof ImCallMessageBean) {
                ImCallMessageBean.CallType pendingCallType = ((ImCallMessageBean) messageContent).callType;
                // Outgoing call invitations are deleted from local storage once attached, so they
                // do not appear in the chat. Other call signals are posted so the chat shows them.
                if (pendingCallType == ImCallMessageBean.CallType.CALL_VIDEO || pendingCallType == ImCallMessageBean.CallType.CALL_VOICE) {
                    RongIMClient.getInstance().deleteMessages(new int[]{message.getMessageId()}, deleteCallback);
                } else {
                    DisplayMessage displayMessage = toSelfDisplayMessage(message);
                    postMessageEvent(displayMessage, 0);
                    if (this.callback != null) {
                        this.callback.onAttached(displayMessage);
                    }
                }
            } else {
                // Non-call content only reaches the callback at this stage, with the caller's
                // fakeId put back on media content.
                if (this.callback != null) {
                    DisplayMessage displayMessage = toSelfDisplayMessage(message);
                    if (displayMessage.getContent() instanceof BaseMediaMessageBean) {
                        ((BaseMediaMessageBean) displayMessage.getContent()).fakeId = this.fakeId;
                    }
                    this.callback.onAttached(displayMessage);
                }
            }
        }

        /**
         * Posts a SendMessageEvent with the current user's copy, then marks that copy as a
         * first-send success and gives it to the callback.
         */
        public void onSuccess(Message message) {
            SendMessageEvent sendMessageEvent = new SendMessageEvent();
            sendMessageEvent.message = toSelfDisplayMessage(message);
            EventBus.getDefault().post(sendMessageEvent);
            sendMessageEvent.message.setFirstSendSuccess(true);

            if (this.callback != null) {
                this.callback.onSuccess(sendMessageEvent.message);
            }

        }

        /**
         * Marks the message FAILED in memory and in storage, posts it, then reports the error to
         * the callback with the failed copy.
         */
        public void onError(Message message, RongIMClient.ErrorCode errorCode) {
            message.setSentStatus(SentStatus.FAILED);
            RongIMClient.getInstance().setMessageSentStatus(message, null);
            SendMessageEvent sendMessageEvent = new SendMessageEvent();
            sendMessageEvent.message = toSelfDisplayMessage(message);
            EventBus.getDefault().post(sendMessageEvent);

            LogUtil.debug("alex_rongyun", "rongyun onError mesasge");
            if (callback != null) {
                callback.onError2(sendMessageEvent.message, errorCode);
            }
        }
    }


    /**
     * Adds upload progress and cancel handling for media sends, on top of the base send stages.
     */
    public class SendMediaMessageCallBack extends RongyunUtily.SendMessageCallBack implements IRongCallback.ISendMediaMessageCallback {
        /**
         * Built on the first progress report and reused afterwards, so the callback gets one
         * object for the whole upload.
         */
        DisplayMessage pendingDisplayMessage = null;

        SendMediaMessageCallBack(RongMessageCallback callback) {
            super(callback);
        }

        SendMediaMessageCallBack(RongMessageCallback callback, int fakeId) {
            super(callback, fakeId);
        }

        /**
         * Cancel is reported only to upload-aware callbacks, with a fresh copy of the message.
         */
        public void onCanceled(Message message) {
            if (this.callback != null && this.callback instanceof RongMessageCallbackWithUpload) {
                DisplayMessage displayMessage = RongyunUtily.this.toSelfDisplayMessage(message);
                ((RongMessageCallbackWithUpload) this.callback).onCanceled(displayMessage);
            }

        }

        /**
         * Progress goes only to upload-aware callbacks. The cached copy's fakeId is set to 0.
         */
        public void onProgress(Message message, int i) {
            if (this.callback != null && this.callback instanceof RongMessageCallbackWithUpload) {
                if (pendingDisplayMessage == null) {
                    pendingDisplayMessage = RongyunUtily.this.toSelfDisplayMessage(message);
                    if (pendingDisplayMessage.getContent() instanceof BaseMediaMessageBean) {
                        ((BaseMediaMessageBean) pendingDisplayMessage.getContent()).fakeId = 0;
                    }
                }
                ((RongMessageCallbackWithUpload) this.callback).onProgress(pendingDisplayMessage, i);
            }
        }
    }

}
