/*
 * Tracks one call at a time: the start and receive methods build a CallOperator, store it as the
 * shared current operator and open the call screen, and finishCall later clears it. While the call
 * runs, the screen drives sendCallMessageAndWait, acceptCall, requestCostByTime and the hang-up
 * methods, which all read that same operator. Hanging up sends a hang-up message through
 * RongyunUtily, then finishCall posts end events on EventBus and may request charge info in the
 * background. isBusy combines the call-screen flag with whether the current operator has timed
 * out.
 */
package vchat.common.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.ToastUtils;
import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.http.net.ServerTimeManager;
import com.kevin.core.utils.LogUtil;

import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.R;
import vchat.common.entity.AccpetCall;
import vchat.common.entity.CallPayResponse;
import vchat.common.entity.ChargeInfo;
import vchat.common.event.CutChargeEvent;
import vchat.common.event.UserChargeInfoChangeEvent;
import vchat.common.event.VideoCallEndEvent;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.RongyunUtily;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.NotifyUserException;
import vchat.common.mvp.RxTools2Kt;

/**
 * 视频通话管理
 */
public class CallManager {

    /**
     * Main-thread handler; onError2 uses it to fill in the error status and wake the waiting
     * sender from the main looper.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Monitor that sendCallMessageAndWait waits on until one of the send callbacks calls
     * notifyAll.
     */
    public final Object lock = new Object();

    /**
     * The holder class is only initialised on first access, so the single instance is created
     * lazily with the JVM's class-initialisation locking.
     */
    public static CallManager getInstance() {
        return HOLDER.instance;
    }

    private static final class HOLDER {
        public static final CallManager instance = new CallManager();
    }

    /**
     * The current call, read by nearly every method; each start or receive replaces it, and
     * finishCall sets it back to null.
     */
    private CallOperator callOperator = null;

    /**
     * Set by setActivityExists and cleared by onActivityDestroyed; while true, isBusy reports busy
     * whatever the operator state is.
     */
    private boolean activityExists = false; //CallActivity是否存在

    /**
     * 封装通话相关的数据
     */
    public static class CallOperator {
        /**
         * Null for incoming calls, because receiveCall passes null; a null value means a charge of
         * 0 and enough diamonds.
         */
        private ChargeInfo info;
        @NotNull
        private ImCallMessageBean bean;
        private boolean isIncoming = false; //是否是收到的来电
        /**
         * Set when the operator is built; it is the base for the ring and wait countdowns and for
         * isTimedOut, and resetStartTime restarts it.
         */
        private long startTime = SystemClock.elapsedRealtime();
        /**
         * Stays 0 until markConnectTime runs; a value of 0 means not connected for both duration
         * and timeout.
         */
        private long connectTime; // 建立通话的成功时间
        private long playStartTime; //视频开始播放的时间 单位为毫秒
        private boolean isFreeCall = false; //是否是免费通话
        /**
         * Only startCallWithFreeMinutes sets this, after construction.
         */
        private int freeMin = 0; // 0 没有免费时长 n 是免费时长

        CallOperator(ChargeInfo info, @NotNull ImCallMessageBean bean, boolean isIncoming) {
            this.info = info;
            this.bean = bean;
            this.isIncoming = isIncoming;
        }

        CallOperator(ChargeInfo info, @NotNull ImCallMessageBean bean, boolean isIncoming, boolean isFreeCall) {
            this.info = info;
            this.bean = bean;
            this.isIncoming = isIncoming;
            this.isFreeCall = isFreeCall;
        }

        public void markConnectTime() {
            this.connectTime = SystemClock.elapsedRealtime();
        }

        /**
         * Compares the balance with the per-type rate, e.g. 50 diamonds against a video rate of 60
         * gives false.
         */
        public boolean hasEnoughDiamond() {
            if (info == null) return true;
            return info.getDiamond() >= getChargeNum();
        }

        public @NotNull
        ImCallMessageBean getBean() {
            return bean;
        }

        public String getChannelId() {
            return bean.channelId;
        }

        public ChargeInfo getInfo() {
            return info;
        }

        /**
         * Returns milliseconds, measured from connectTime for realtime calls and from
         * playStartTime for recorded-video calls; it returns 0 until the matching mark method has
         * run.
         */
        public long getCallDuration() {
            if (isRealtimeCall()) {
                if (connectTime == 0) return 0;
                return SystemClock.elapsedRealtime() - connectTime;

            } else {
                if (playStartTime == 0) return 0;
                return SystemClock.elapsedRealtime() - playStartTime;
            }
        }

        public int getFreeMin() {
            return freeMin;
        }

        /**
         * Every type other than CALL_VOICE uses the video rate, including CALL_HANG_UP after
         * hangUpWith has rewritten callType.
         */
        public long getChargeNum() {
            if (info == null) return 0;
            if (isVoiceCall()) return info.getVoice_charge_num();
            return info.getVideo_charge_num();
        }

        /**
         * Counts down a 30 s window from startTime, e.g. 12 s elapsed gives 18000 ms; once the
         * window has passed it returns 0 and never a negative value.
         */
        public long getRemainingRingTime() {
            long duration = SystemClock.elapsedRealtime() - startTime;
            if (duration < 30 * 1000) {
                return 30 * 1000 - duration;
            } else {
                return 0;
            }
        }

        public UserBase getSendToUser() {
            return bean.sendToContact;
        }


        /**
         * Same countdown over 60 s, which matches the threshold isTimedOut uses.
         */
        public long getRemainingWaitTime() {
            long duration = SystemClock.elapsedRealtime() - startTime;
            if (duration < 60 * 1000) {
                return 60 * 1000 - duration;
            } else {
                return 0;
            }
        }

        /**
         * 是否是收费小视频通话
         */
        public boolean isPaidVideoCall() {
            // True for a recorded-video call that the local user placed.
            return !isRealtimeCall() && !isIncoming;
        }

        /**
         * 是否是免费时长
         */
        public boolean isFreeCallFlag() {
            return isFreeCall;
        }

        /**
         * 呼叫是否超时（60s还没接通）
         */
        public boolean isTimedOut() {
            // A connected call never times out, however long ago it started.
            if (connectTime != 0) {
                return false;
            }

            return SystemClock.elapsedRealtime() - startTime >= 60 * 1000;
        }

        public boolean isIncomingCall() {
            return isIncoming;
        }

        public boolean isRealtimeCall() {
            // A call counts as recorded video only when video_url is non-empty and close_second is
            // positive; for example, a URL with close_second 0 is still treated as realtime.
            return !(bean.video_url != null && !TextUtils.isEmpty(bean.video_url) && bean.close_second > 0);
        }

        public boolean isVoiceCall() {
            return bean.callType == ImCallMessageBean.CallType.CALL_VOICE;
        }

        @Override
        public String toString() {
            return "CallOperator{" +
                    "info=" + info +
                    ", bean=" + bean +
                    ", startTime=" + startTime +
                    ", conTime=" + connectTime +
                    ", playStartTime=" + playStartTime +
                    ", isFreeCall=" + isFreeCall +
                    ", freeMin=" + freeMin +
                    '}';
        }

        /**
         * Starts the duration clock for recorded-video calls.
         */
        public void markPlayStart() {
            playStartTime = SystemClock.elapsedRealtime();
        }

        /**
         * Does nothing when there is no charge info.
         */
        public void updateDiamond(long diamond) {
            if (info != null)
                info.setDiamond(diamond);
        }

        /**
         * Restarts the ring, wait and timeout windows from now.
         */
        public void resetStartTime() {
            this.startTime = SystemClock.elapsedRealtime();
            LogUtil.info("alex_call", "reset start time :" + startTime);
        }
    }

    public void setActivityExists() {
        this.activityExists = true;
    }

    /**
     * finishCall runs before the flag is cleared, so the end events and charge request still see
     * the operator.
     */
    public void onActivityDestroyed() {
        finishCall();
        this.activityExists = false;
    }

    // 呼叫对方
    public void startCallWithFreeMinutes(@NotNull ChargeInfo chargeInfo, @NotNull ImCallMessageBean bean, int freeMin, Context ctx) {
        LogUtil.debug("alex_call", "call out => userId:" + bean.sendToContact.getUserId() + " channelId:" + bean.channelId + " freemin:" + freeMin);
        CallOperator callOperator = new CallOperator(chargeInfo, bean, false);
        callOperator.freeMin = freeMin;
        this.callOperator = callOperator;
        navigateToCallActivity(ctx);
    }

    // 呼叫对方
    public void startCall(@NotNull ChargeInfo chargeInfo, @NotNull ImCallMessageBean bean, Context ctx) {
        LogUtil.debug("alex_call", "call out => userId:" + bean.sendToContact.getUserId() + " channelId:" + bean.channelId);
        bean.call_time = ServerTimeManager.getInstance().getServerTime();
        this.callOperator = new CallOperator(chargeInfo, bean, false);
        navigateToCallActivity(ctx);
    }

    /**
     * 按通话时长向服务器扣费
     *
     * @param channelId 频道id
     * @param toUserId  对方用户id
     * @param isVideo   是否是视频，true:视频
     * @return 服务器响应
     */
    public BaseResponse requestCostByTime(String channelId, long toUserId, boolean isVideo, boolean isPaid) {
        long timestamp = System.currentTimeMillis();
        Map<String, Object> params = new HashMap<>();
        params.put("channel_id", channelId);
        params.put("random_key", String.valueOf(timestamp));
        params.put("to_user_id", toUserId);
        if (isVideo) params.put("is_video", 1);
        params.put("cost_type", isPaid ? 1 : 0);


        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat.paycenter/payCenterApi/costByTime");
        builder.params(params);

        CallPayResponse response = (CallPayResponse) builder.build(CallPayResponse.class).execute();
        if (response != null && callOperator != null) {
            // 更新余额
            LogUtil.info("alex_call", "remaining diamond :" + response.getDiamond());
            this.callOperator.updateDiamond(response.getDiamond());
        }

        refreshVipInfo();
        return response;
    }

    /**
     * The call screen listens for this event and closes itself.
     */
    public void closeCallActivity() {
        EventBus.getDefault().post(new CloseCallActivityEvent());
    }

    // 免费呼叫对方
    public void startFreeCall(@NotNull ChargeInfo chargeInfo, @NotNull ImCallMessageBean bean, Context ctx) {
        LogUtil.debug("alex_call", "free call out => userId:" + bean.sendToContact.getUserId() + " channelId:" + bean.channelId);
        // The free flag feeds the CutChargeEvent condition in hangUpWith.
        this.callOperator = new CallOperator(chargeInfo, bean, false, true);
        navigateToCallActivity(ctx);
    }

    public CallOperator getCallOperator() {
        return callOperator;
    }

    // 本地挂断操作
    public void hangUp() {
        // A positive duration counts as a successful call; the seconds are truncated, e.g. 61500
        // ms gives 61.
        if (null == callOperator) return;

        hangUpWith(callOperator.getCallDuration() > 0, ImCallMessageBean.HangUpType.USER_CLOSE, (int) (callOperator.getCallDuration() / 1000));
    }

    // 是否忙线
    public boolean isBusy() {
        // Example: an operator made 70 s ago that never connected, with no call screen open, gives
        // not busy.
        boolean inCall = this.activityExists || (callOperator != null && !callOperator.isTimedOut());

        LogUtil.debug("alex_call", "activityExists:" + activityExists + " invalidated:" + (callOperator != null && !callOperator.isTimedOut()));
        LogUtil.debug("alex_call", "检查是否在忙，isBusy：" + inCall);
        return inCall;
    }

    public void showBusyToast() {
        // Shows the busy message and also closes the call screen.
        ToastUtils.showShort(vchat.common.R.string.common_video_busy);
        closeCallActivity();
    }

    /**
     * Closes the screen only when busy and the channel matches the current one, so hang-ups for
     * other channels, or a null channel, are ignored.
     */
    public void onRemoteHangUp(String channelId) {
        LogUtil.debug("alex_call", "onRemoteHangUp channelId:" + channelId);
        boolean busy = isBusy();
        String currentChannelId = callOperator != null ? callOperator.getChannelId() : null;
        LogUtil.info("mira", "busy=" + busy + " " + currentChannelId + "  " + channelId);
        if (busy && channelId != null && channelId.equals(currentChannelId)) {
            closeCallActivity();
        }
    }

    // 来电
    public void receiveCall(@NotNull ImCallMessageBean bean, Context ctx) {
        // Stores an incoming operator with null charge info, then opens the same call screen that
        // outgoing calls use.
        LogUtil.debug("alex_call", "receiveCall" + bean.sendToContact.getUserId() + " channelId:" + bean.channelId);
        // 缓存来电信息
        saveReceiveCallData(ctx, bean, null);
        navigateToCallActivity(ctx);
    }

    // 本地取消呼叫
    public void cancelCall() {
        // Reports an unsuccessful hang-up with zero duration.
        if (callOperator == null) return;

        hangUpWith(false, ImCallMessageBean.HangUpType.USER_CLOSE, 0);
    }

    // 发送呼叫
    public void sendCallMessageAndWait() {
        // Takes a local snapshot so that a replaced operator does not affect this send. It throws
        // when no call is active, and blocks the calling thread on lock until a callback wakes it.
        final CallOperator o = callOperator;

        if (o == null) throw new RuntimeException("");
        // 有视频地址时不发送呼叫消息
        if (!TextUtils.isEmpty(o.bean.video_url)) return;

        o.bean.call_time = ServerTimeManager.getInstance().getServerTime();

        final RongyunStatus status = new RongyunStatus();
        // The lock is held from the send until wait() releases it, so a callback on another thread
        // cannot call notifyAll before the wait begins.
        synchronized (lock) {
            RongyunUtily.getInstance().sendPrivateMessage(o.bean, o.bean.sendToContact.getRyId(), new RongyunUtily.RongMessageCallback() {
                @Override
                public void onAttached(Object message) {
                }

                @Override
                public void onError2(final Object message, final Object errorObj) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the blacklist error sets a code and message; other errors leave
                            // the code at 0 and the message null.
                            if (errorObj == RongIMClient.ErrorCode.REJECTED_BY_BLACKLIST) {
                                RongIMClient.ErrorCode code = (RongIMClient.ErrorCode) errorObj;
                                status.setCode(code.getValue());
                                status.setMessage(KlCore.getContext().getString(vchat.common.R.string.you_have_been_blocked));
                            }

                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(Object message) {
                    // This is the value checked after the wait to decide success.
                    status.setCode(80000);
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            });

            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Any other code, including 0 left by non-blacklist errors, is raised to the caller as a
        // NotifyUserException.
        if (status.code != 80000) {
            throw new NotifyUserException(status.message);
        }
    }

    /**
     * Carries the result from the send callbacks to the thread waiting in sendCallMessageAndWait.
     */
    class RongyunStatus {
        int code;
        String message;

        public void setCode(int code) {
            this.code = code;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * 标记挂断 并且发送挂断的消息，如果通话已经建立，hangUpSuccess为true
     */
    public void hangUpWith(boolean hangUpSuccess, ImCallMessageBean.HangUpType hangUpType, int duration) {
        // For incoming calls the hang-up is attributed to the remote user's id, and otherwise to
        // the current user's. The bean itself is changed to a hang-up message and resent without a
        // callback. Then, for a free outgoing recorded-video call that succeeded, CutChargeEvent
        // is posted before finishCall clears the operator.
        final CallOperator o = callOperator;
        if (o == null) return;
        long currentUid = UserManager.getInstance().getUser().userId;
        long uid = o.isIncoming ? o.bean.sendToContact.getUserId() : currentUid;
        o.bean.setHangUpInfo(uid, hangUpSuccess ? 1 : 0, hangUpType, duration);
        o.bean.callType = ImCallMessageBean.CallType.CALL_HANG_UP;
        RongyunUtily.getInstance().sendPrivateMessage(o.bean, o.bean.sendToContact.getRyId(), null);

        //免费小视频主动挂断时发出通知
        if (o.isPaidVideoCall() && o.isFreeCall && hangUpSuccess) {
            LogUtil.info("alex_call", "免费小视频主动挂断事件");
            EventBus.getDefault().post(new CutChargeEvent());
        }
        // 结束通话
        finishCall();
    }

    /**
     * Returns null when there is no call or no contact. is_video is 1 only for CALL_VIDEO, and the
     * cast result of execute() is returned to the caller.
     */
    public AccpetCall acceptCall() {
        CallOperator o = callOperator;
        if (o == null
                || callOperator.getBean().sendToContact == null) {
            return null;
        }

        int isVideo = callOperator.getBean().callType == ImCallMessageBean.CallType.CALL_VIDEO ? 1 : 0;
        Map<String, Object> props = new HashMap<>();
        props.put("channel_id", callOperator.getBean().channelId);
        props.put("to_user_id", callOperator.getBean().sendToContact.getUserId());
        props.put("is_video", isVideo);

        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat.message/messageApi/acceptCall");
        builder.params(props);

        return (AccpetCall) builder.build(AccpetCall.class).execute();
    }

    // 结束当前通话
    private synchronized void finishCall() {
        CallOperator o = callOperator;
        if (o == null) return;

        // 通过 eventbus 通知结束
        if (o.isRealtimeCall() && o.getSendToUser() != null) {
            LogUtil.info("alex_call", "send call end event,uid:" + o.getSendToUser().getUserId() + " status:" + (o.getCallDuration() > 0));
            EventBus.getDefault().post(new VideoCallEndEvent(o.getSendToUser().getUserId(), o.getCallDuration() > 0));
        }

        if (!o.isRealtimeCall() && !o.isPaidVideoCall() && o.getCallDuration() > 0) {
            requestFakeChargeInfo(o);
        }

        // 清空通话引用
        callOperator = null;
    }

    /**
     * Incoming calls are stored with the charge info given here, which receiveCall passes as null.
     */
    private void saveReceiveCallData(Context context, @NotNull ImCallMessageBean bean, ChargeInfo chargeInfo) {
        LogUtil.debug("alex_call", "saveReceiveCallData=> userId:" + bean.sendToContact.getUserId() + " channelId:" + bean.channelId);
        this.callOperator = new CallOperator(chargeInfo, bean, true);
    }

    /**
     * Refreshes the VIP state on a background task; the result and any error are ignored.
     */
    private void refreshVipInfo() {
        RxTools2Kt.runTask(new IExec<Object>() {
            @Override
            public Object doInBackground() {
                VipManager.Companion.getInstance().refresh();
                return null;
            }

            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onError(@NotNull LocaleException error) {
            }
        }, CallManager.class);
    }

    /**
     * Every start and receive path opens the call screen through this route.
     */
    public void navigateToCallActivity(Context context) {
        ARouter.getInstance().build("/video/face_video_v2").navigation(context);
    }

    /**
     * 设置通过接口设置收费频道模拟数据
     */
    public void requestFakeChargeInfo(final CallOperator operator) {
        if (operator == null) return;
        RxTools2Kt.runTask(new IExec<ChargeInfo>() {

            @Override
            public ChargeInfo doInBackground() {
                if (operator.bean.sendToContact != null) {
                    Map<String, Object> props = new HashMap<>();
                    props.put("channel_id", operator.bean.channelId);
                    props.put("to_user_id", operator.bean.sendToContact.getUserId());

                    RestClientBuilder builder = RestClient.builder();
                    builder.url("/xchat.paycenter/payCenterApi/setFakeChargeInfo");
                    builder.params(props);
                    return (ChargeInfo) builder.build(ChargeInfo.class).execute();
                }
                return null;
            }

            @Override
            public void onSuccess(ChargeInfo data) {
                if (data != null) {
                    UserChargeInfoChangeEvent event = new UserChargeInfoChangeEvent();
                    event.setUserId(operator.bean.sendToContact.getUserId());
                    event.setChargeInfo(data);
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void onError(@NotNull LocaleException error) {
            }

        }, CallManager.class);
    }
}
