/*
 * Runs one video-match session at a time as a process-wide singleton, from the match search
 * through the call to cleanup. startMatch marks the search, and enterVideoPage enters the call,
 * starting a one-second timer when the match is billable; that timer drives the scene-zero charge
 * and the per-minute MCN charge. Each hangup route (hangUpVideo, hangUpAndFinish, forceLeave,
 * refuseMatch) leaves the channel and most first wait briefly for an in-flight charge, then post
 * message 1 to the main-thread handler, which runs afterVideoCallEnd and resetState. State changes
 * reach registered listeners through setMatchAction, which posts message 0 so notifyListeners runs
 * on the main thread.
 */
package vchat.common.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.alibaba.android.arouter.launcher.ARouter;
import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.LogUtil;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import rx.Subscriber;

import vchat.common.R;
import vchat.common.agora.AbsEngineRoomInfo;
import vchat.common.agora.VoiceEngineManager;
import vchat.common.entity.VideoMatchHangup;
import vchat.common.entity.matchvideo.MatchConfig;
import vchat.common.entity.matchvideo.MatchInfo;
import vchat.common.entity.response.VideoChargeResponse;
import vchat.common.event.MatchCountChangeEvent;
import vchat.common.event.MatchVideoHangupEvent;
import vchat.common.event.McnVideoChargeEvent;
import vchat.common.event.VideoDateRefreshEvent;
import vchat.common.event.VideoMatchCallEndEvent;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.util.LogMonitor;
import vchat.common.util.LogMonitorTag;
import vchat.common.widget.CommonToast;

/**
 * Receives channel callbacks because startVoiceEngine registers this manager on the engine room it
 * joins.
 */
public class VideoMatchManager implements AbsEngineRoomInfo.EngineRoomListener {
    public UserBase userBase;
    /**
     * Grows by getChargeNum() after each successful MCN charge; it is not cleared by resetState,
     * only by setMcnChargeTotal.
     */
    int mcnChargeTotal;
    public boolean keepAlive = false;
    boolean matchEnabled = false;
    /**
     * Remote-join timeout from startConnectionCheck; it is cancelled when the peer joins or when
     * resetState runs.
     */
    Subscriber countDownSubscriber;
    /**
     * One-second billing timer from startTimer, started by enterCall only in a charge scenario.
     */
    Subscriber intervalSubscriber;
    /**
     * The current match; it is null between matches and cleared by resetState and clearMatch, so
     * background tasks re-check it before use.
     */
    @Nullable
    MatchInfo matchInfo;
    MatchConfig matchConfig;
    VipManager.VipInfo vipInfo;
    /**
     * Set by startMatch and cleared by resetMatchState and enterCall; onAppBackground cancels the
     * search only while this is true.
     */
    boolean matching = false;//匹配中
    boolean inVideoCall = false;//视频中和语音中
    /**
     * Set from outside; it is read only by postCallEndIfNeeded to decide whether an end-of-call
     * event may be posted.
     */
    boolean needsCharge = false;
    boolean downloadingVideo = false;
    /**
     * Becomes true only after a charge request made while in a call with a match; it blocks
     * further scene-zero charges until resetState.
     */
    boolean chargedOnce = false;
    /**
     * 表示正在扣费中
     */
    boolean charging = false;
    /**
     * Guards one in-flight MCN charge; waitForCharging polls it together with charging.
     */
    boolean mcnCharging = false;
    /**
     * Counts timer ticks, and only for MCN matches; mcnBillingTick compares it with the configured
     * billing start.
     */
    int callSeconds = 0;
    boolean mcnCharged = false;
    /**
     * Recorded by startMatch; isVipAllowed uses it to decide whether a VIP's match is chargeable.
     */
    int filterSex = 0;
    /**
     * Comes from the server's hangup response or from the peer-hangup flag, and is copied into
     * VideoMatchCallEndEvent.
     */
    boolean validMatch = false;

    /**
     * Holds the joined engine room and the moment of joining; every call duration is (now -
     * startTime) / 1000 in whole seconds, e.g. a start of 10000 ms and a now of 75500 ms give 65
     * s.
     */
    public static final class VoiceStatus {
        @Nonnull
        private MutableLiveData<Boolean> mutedLiveData = new MutableLiveData<>(false);
        private final AbsEngineRoomInfo engineRoom;

        /**
         * Taken at construction, which is when createVoiceStatus has just joined the channel;
         * elapsedRealtime is unaffected by wall-clock changes.
         */
        private final long startTime = SystemClock.elapsedRealtime();

        public LiveData<Boolean> getMutedLiveData() {
            return mutedLiveData;
        }

        public AbsEngineRoomInfo getEngineRoom() {
            return engineRoom;
        }

        public long getStartTime() {
            return startTime;
        }

        /**
         * postValue delivers the value later on the main thread, so getValue may still show the
         * old value right after this call.
         */
        public void setMuted(boolean muted) {
            mutedLiveData.postValue(muted);
        }

        private VoiceStatus(AbsEngineRoomInfo engineRoom) {
            this.engineRoom = engineRoom;
        }
    }

    /**
     * The duration in seconds last passed to waitForCharging; forceLeave records 0.
     */
    long lastSyncTime;
    /**
     * Read only by resetState, which removes this manager as listener from it and clears it.
     */
    AbsEngineRoomInfo engineRoom = null;
    long callDuration = 0L;

    private int videoDateCount;
    /** Free matches left today, as the match page last loaded them. */
    private int freeMatchCount;
    long sessionId;
    /** The user's coin balance, as the match screens last loaded it. */
    private long balance;
    /**
     * Message 0 notifies listeners, 1 runs the after-call cleanup, and 2 (peer dropped) hangs up
     * as a passive self-hangup with no contact time; routing these through the main looper
     * serializes them with UI work.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                LogUtil.debug(TAG, "事件通知");
                notifyListeners();
            } else if (msg.what == 1) {
                LogUtil.debug(TAG, "视频结束回收");
                afterVideoCallEnd();
            } else if (msg.what == 2) {
                LogUtil.debug(TAG, "对方掉线了");
                hangUpAndFinish(true, false, true, -1);
            }
        }
    };
    public VoiceStatus voiceStatus = null;
    /**
     * 是否远端加入成功收到回调
     */
    boolean remoteJoined = false;

    /**
     * Clearing the reference lets startConnectionCheck and resetState call this repeatedly without
     * effect.
     */
    private void cancelCountDown() {
        if (countDownSubscriber != null) {
            countDownSubscriber.unsubscribe();
            countDownSubscriber = null;
        }
    }

    private void cancelIntervalTimer() {
        if (intervalSubscriber != null) {
            intervalSubscriber.unsubscribe();
        }
    }

    public static final String TAG = "alex_videomatch";
    /**
     * The copy-on-write set makes notifyListeners iterate a snapshot, so a listener may add or
     * remove itself inside onMatchAction; adding the same listener twice keeps one entry.
     */
    private Set<IMatchActionListener> listeners = new CopyOnWriteArraySet<>();
    boolean mcnFlag;

    /**
     * The holder class is initialized on the first call, which creates the instance lazily and
     * once under the JVM's class-init lock.
     */
    public static VideoMatchManager getInstance() {
        return HOLDER.instance;
    }

    private static final class HOLDER {
        public static final VideoMatchManager instance = new VideoMatchManager();
    }

    /**
     * A non-VIP or unknown VIP state always allows charging; a VIP allows it only with a non-zero
     * sex filter, e.g. a VIP with filterSex 0 gives false, making isMatchChargeable false.
     */
    private boolean isVipAllowed() {
        VipManager.VipInfo vip = vipInfo;
        if (vip != null && vip.isVip()) {
            return filterSex != 0;
        }
        return true;
    }

    /**
     * The charging flag is set on the calling thread before the background request and cleared in
     * both callbacks; that lets chargeIfNeeded and waitForCharging see the request at once.
     */
    private void chargeVideo() {
        if (charging) return;
        charging = true;
        LogUtil.info(TAG, "开始扣费");
        RxTools2Kt.exec(new IExec<VideoChargeResponse>() {

            @Override
            public VideoChargeResponse doInBackground() throws Exception {
                return (matchInfo != null) ? videoMatchChargeSync(matchInfo.getChannelId()) : null;
            }

            @Override
            public void onSuccess(VideoChargeResponse videoChargeResponse) {
                charging = false;
                // A null response, which happens when matchInfo was gone or a charge was already
                // made, posts no count event, but the VIP state is still refreshed.
                if (videoChargeResponse != null) {
                    MatchCountChangeEvent event = new MatchCountChangeEvent(videoChargeResponse.getToday_free_match());
                    EventBus.getDefault().post(event);
                }
                refreshVip();
            }

            @Override
            public void onError(@NotNull LocaleException e) {
                charging = false;
            }
        }, VideoMatchManager.class);
    }

    /**
     * mcn用户每分钟给主播付款
     */
    private void mcnCharge() {
        if (mcnCharging) {
            LogUtil.info(TAG, "is mcn charging:" + mcnCharging);
            return;
        }
        // The flag is set before the request starts so the next one-second tick cannot start a
        // second MCN charge.
        mcnCharging = true;
        RxTools2Kt.execUntagged(new IExec<BaseResponse>() {
            @Override
            public BaseResponse doInBackground() throws Exception {
                return (matchInfo != null) ? mcnVideoChargeSync(matchInfo.getChannelId()) : null;
            }

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                LogUtil.info(TAG, "mcn 匹配扣费完成");
                mcnCharging = false;
                mcnCharged = true;
                // Adds the peer's per-minute price, e.g. a price of 30 after three successful
                // charges gives a total of 90.
                mcnChargeTotal += getChargeNum();
                getInstance().setMcnFlag(true);
                refreshVip();
            }

            @Override
            public void onError(@NotNull LocaleException e) {
                LogUtil.info(TAG, "mcn 匹配扣费失败：" + e.getMessage() + " code:" + e.getCode());
                mcnCharging = false;
                // Codes 6024 and 6000 post McnVideoChargeEvent and keep the call; 6011 is ignored;
                // any other code hangs up through notifyHangup.
                if (e.getCode() == 6024 || e.getCode() == 6000) {
                    McnVideoChargeEvent event = new McnVideoChargeEvent();
                    EventBus.getDefault().post(event);
                } else if (e.getCode() == 6011) {
                    //该错误码不挂断
                } else {
                    LogUtil.info(TAG, "扣费失败了，关闭");
                    notifyHangup();
                }
            }
        });
    }

    /**
     * Runs the VIP refresh in the background and ignores both its result and its errors.
     */
    private void refreshVip() {
        RxTools2Kt.exec(new IExec<Object>() {
            @Override
            public Object doInBackground() throws Exception {
                VipManager.Companion.getInstance().refresh();
                return null;
            }

            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onError(@NotNull LocaleException e) {

            }
        }, VideoMatchManager.class);
    }

    /**
     * Works only when the peer is known, and re-checks matchInfo in the background because it may
     * have been cleared meanwhile; the hangup event is posted whether or not the request
     * succeeded.
     */
    private void notifyHangup() {
        if (matchInfo != null && matchInfo.getUserBase() != null) {
            RxTools2Kt.exec(new IExec<Object>() {
                @Override
                public Object doInBackground() throws Exception {
                    if (matchInfo != null && matchInfo.getUserBase() != null) {
                        VideoMatchManager.this.hangUpVideo(matchInfo.getChannelId(), matchInfo.getUserBase().getUserId());
                    }
                    return null;
                }

                @Override
                public void onSuccess(Object o) {
                    MatchVideoHangupEvent event = new MatchVideoHangupEvent();
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onError(@NotNull LocaleException e) {
                    MatchVideoHangupEvent event = new MatchVideoHangupEvent();
                    EventBus.getDefault().post(event);
                }
            }, VideoMatchManager.class);
        }
    }

    /**
     * The peer's video price, or 0 when there is no match or no peer data, which also stops
     * mcnBillingTick.
     */
    public int getChargeNum() {
        if (matchInfo != null && matchInfo.getUserBase() != null) {
            return matchInfo.getUserBase().getVideoChargeNum();
        }
        return 0;
    }

    public int getVideoDateCount() {
        return videoDateCount;
    }

    public int getFreeMatchCount() {
        return freeMatchCount;
    }

    public void setFreeMatchCounts(int freeMatchCount) {
        this.freeMatchCount = freeMatchCount;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public int getMcnChargeTotal() {
        return mcnChargeTotal;
    }

    /**
     * Synchronized on the manager together with mcnVideoChargeSync and startMatch; it returns null
     * without a request once chargedOnce is set, and chargedOnce is set only if the call is still
     * active with a match.
     */
    public synchronized VideoChargeResponse videoMatchChargeSync(String channelId) {
        VideoChargeResponse response = null;
        if (!chargedOnce) {
            LogUtil.info(TAG, "开始扣费 channelId:"+channelId);
            LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("videoMatchChargeSync 开始扣费 channelId:" + channelId);
            RestClientBuilder builder = RestClient.builder();
            builder.param("channel_id", channelId);
            builder.url("/xchat/user/userApi/VideoMatchCharge");
            response = builder.build(VideoChargeResponse.class).execute();
            if (inVideoCall && matchInfo != null) {
                chargedOnce = true;
            }
        }
        return response;
    }

    /**
     * Blocks on the request and stores the result in matchConfig; when it returns, the result is
     * always true.
     */
    public boolean fetchMatchConfig() {
        LogUtil.info(TAG, "获取匹配配置信息");
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/user/userApi/GetVideoMatchConfig");
        matchConfig = builder.build(MatchConfig.class).execute();
        return true;
    }

    public VipManager.VipInfo getVipInfo() {
        return vipInfo;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    public MatchConfig getMatchConfig() {
        return matchConfig;
    }

    @Nullable
    public MatchInfo getMatchInfo() {
        return matchInfo;
    }

    /**
     * Sends the duration in whole seconds since joining, or 0 without a VoiceStatus; any failure
     * is swallowed, leaving validMatch unchanged so the caller can still stop the engine.
     */
    public void hangUpSync(String channelId, long toUserId, int action) {
        try {
            LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("挂断（只调网络接口）");
            long dur = (voiceStatus != null) ? ((SystemClock.elapsedRealtime() - voiceStatus.getStartTime()) / 1000L) : 0;
            RestClientBuilder builder = RestClient.builder();
            builder.url("/xchat/user/userApi/VideoMatchHangup");
            builder.param("channel_id", channelId);
            builder.param("target_user_id", toUserId);
            builder.param("duration", dur);
            builder.param("hang_up_type", action);
            VideoMatchHangup rs = builder.build(VideoMatchHangup.class).execute();
            validMatch = rs.isValidMatch();
        } catch (Exception e) {

        }
    }

    /**
     * Blocks, since it makes a network request and waitForCharging sleeps, so it must run off the
     * main thread. The request is sent only with a current match, but leaving the channel and the
     * cleanup message always happen, and it always returns true.
     */
    public boolean hangUpVideo(String channelId, long toUserId) {
        LogUtil.info(TAG, "准备调挂断接口");
        long dur = (voiceStatus != null) ? ((SystemClock.elapsedRealtime() - voiceStatus.getStartTime()) / 1000L) : 0;
        if (matchInfo != null) {
            LogUtil.info(TAG, "挂断视频,时长：" + dur);
            try {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/user/userApi/VideoMatchHangup");
                builder.param("channel_id", channelId);
                builder.param("target_user_id", toUserId);
                builder.param("duration", dur);
                builder.param("hang_up_type", 1);
                VideoMatchHangup rs = builder.build(VideoMatchHangup.class).execute();
                validMatch = rs.isValidMatch();
            } catch (Exception e) {
                LogUtil.info(TAG, "handup error:" + e.getMessage());
            }
        }
        stopVoiceEngine();
        waitForCharging(dur);
        uiHandler.sendEmptyMessage(1);
        return true;
    }

    public boolean isInVideoCall() {
        return inVideoCall;
    }

    public boolean isNeedsCharge() {
        return needsCharge;
    }

    /**
     * Requires a match, a loaded config, VIP permission and scene 0; afterVideoCallEnd and
     * enterCall reach this through isChargeScenario.
     */
    public boolean isMatchChargeable() {
        return matchInfo != null && matchConfig != null
                && isVipAllowed()
                && matchInfo.getScene() == 0;
    }

    public boolean isMatchEnabled() {
        return matchEnabled;
    }

    public boolean isMcnFlag() {
        return mcnFlag;
    }

    public boolean isMatching() {
        return matching;
    }

    /**
     * Replaces any previous voiceStatus and subscribes this manager to the new room's callbacks.
     */
    public VoiceStatus startVoiceEngine(long myID, String agoraToken, String channelId) {
        voiceStatus = createVoiceStatus(myID, agoraToken, channelId);
        voiceStatus.getEngineRoom().addListener(this);
        return voiceStatus;
    }

    public void stopVoiceEngine() {
        VoiceEngineManager.getInstance().leaveChannel();
    }

    /**
     * Reads the peer id from matchInfo, so it needs a match with a user base; random_key is the
     * current time in milliseconds, so each request carries a different key.
     */
    public synchronized BaseResponse mcnVideoChargeSync(String channelId) {
        LogUtil.info(TAG, "mcnVideoChargeSync 开始mcn扣费 channelId:" + channelId);
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("扣费");
        RestClientBuilder builder = RestClient.builder();
        builder.param("channel_id", channelId);
        builder.param("to_user_id", matchInfo.getUserBase().getUserId());
        builder.param("random_key", String.valueOf(System.currentTimeMillis()));
        builder.param("is_video", 1);
        builder.url("/xchat.paycenter/payCenterApi/costByTime");
        return builder.build(BaseResponse.class).execute();
    }

    /**
     * Only this user's own join starts the remote-join timeout; other users joining are handled in
     * onUserOn.
     */
    @Override
    public void onJoinedSuccess(long uid) {
        if (uid == UserManager.getInstance().getUser().userId) {
            LogUtil.verbose(TAG, "myself joined channel success:" + uid);
            startConnectionCheck();
        }
    }

    /**
     * Only a dropped user triggers the hangup, through handler message 2; a normal leave is only
     * logged.
     */
    @Override
    public void onUserOff(long uid, boolean dropped) {
        LogUtil.verbose(TAG, "onUserOff uid:" + uid);
        if (dropped) {
            uiHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onRemoteFrameStop(long uid) {
        LogUtil.verbose(TAG, "onRemoteFrameStop uid:" + uid);
        long myId = UserManager.getInstance().getUser().userId;
    }

    /**
     * The engine leaving the room is treated as a lost connection.
     */
    @Override
    public void onExit(int result) {
        LogUtil.verbose(TAG, "onExit");
        onConnectionLost();
    }

    /**
     * Only the matched peer's uid counts as the remote join, which stops the join timeout.
     */
    @Override
    public void onUserOn(long uid) {
        LogUtil.verbose(TAG, "onUserOn uid:" + uid);
        if (matchInfo != null && matchInfo.getUserBase() != null) {
            if (uid == matchInfo.getUserBase().getUserId()) {
                remoteJoined = true;
                cancelCountDown();
            }
        }
    }

    @Override
    public void onAudioFirstFrame(long uid) {
        LogUtil.verbose(TAG, "onAudioFirstFrame uid:" + uid);
    }

    @Override
    public void onRemoteFrameRestart(long uid) {
        LogUtil.verbose(TAG, "onRemoteFramReStart uid:" + uid);
    }

    /**
     * Blocking network call with no local state change; refuseMatch adds the engine stop and
     * cleanup.
     */
    public void refuseSync(String channelId, long peerUid) {
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("拒绝（只调网络接口）");
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/user/userApi/VideoMatchRefuse");
        builder.param("channel_id", channelId);
        builder.param("target_user_id", peerUid);
        builder.build(BaseResponse.class).execute();
    }

    //拒绝接口
    public void refuseMatch() {
        refuseSync(matchInfo.getChannelId(), matchInfo.getUserBase().getUserId());
        stopVoiceEngine();
        uiHandler.sendEmptyMessage(1);
    }

    /**
     * Passes selfHangUp false, so no hangup request is sent and the peer's flag becomes
     * validMatch.
     */
    public void onPeerHangUp(boolean validMatch, long contactTime) {
        LogUtil.info(TAG, "对方挂断了,isValidMatch:" + validMatch + " contactTime:" + contactTime);
        hangUpAndFinish(false, validMatch, false, contactTime);
    }

    /**
     * Both callbacks post the hangup event and message 1, so cleanup runs even if the background
     * work fails. For an MCN user the duration is contactTime unless it is -1, e.g. 125 gives 125,
     * while -1 with a join 40 s ago gives 40; other users always use the elapsed time.
     */
    public void hangUpAndFinish(boolean selfHangUp, boolean isValidMatch, boolean isPassive, long contactTime) {
        RxTools2Kt.exec(new IExec<Object>() {
            @Override
            public Object doInBackground() throws Exception {
                if (!selfHangUp) {
                    // A self hangup takes validMatch from the server response in hangUpSync
                    // instead.
                    validMatch = isValidMatch;
                }
                if (matchInfo != null && selfHangUp) {
                    // The hangup type sent is 2 when passive and 1 otherwise.
                    hangUpSync(matchInfo.getChannelId(), matchInfo.getUserBase().getUserId(), isPassive ? 2 : 1);
                }
                stopVoiceEngine();
                long dur = 0;
                if (UserManager.getInstance().getUser().isMcnUser()) {
                    if (contactTime != -1) {
                        dur = contactTime;
                    } else if (voiceStatus != null) {
                        dur = (SystemClock.elapsedRealtime() - voiceStatus.getStartTime()) / 1000L;
                    }
                } else if (voiceStatus != null) {
                    dur = (SystemClock.elapsedRealtime() - voiceStatus.getStartTime()) / 1000L;
                }
                waitForCharging(dur);
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                MatchVideoHangupEvent event = new MatchVideoHangupEvent();
                EventBus.getDefault().post(event);
                uiHandler.sendEmptyMessage(1);
            }

            @Override
            public void onError(@NotNull LocaleException error) {
                MatchVideoHangupEvent event = new MatchVideoHangupEvent();
                EventBus.getDefault().post(event);
                uiHandler.sendEmptyMessage(1);
            }
        }, VideoMatchManager.class);
    }

    /**
     * Blocks through waitForCharging, so callers run it in the background; lastSyncTime becomes 0.
     */
    public void forceLeave() {
        LogUtil.info(TAG, "强制离开");
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("强制离开");
        stopVoiceEngine();
        waitForCharging(0);
        uiHandler.sendEmptyMessage(1);
    }

    public void removeListener(IMatchActionListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void setDownloadingVideo(boolean downloadingVideo) {
        this.downloadingVideo = downloadingVideo;
    }

    public void setNeedsCharge(boolean needsCharge) {
        this.needsCharge = needsCharge;
    }

    public void setMatchEnabled(boolean matchEnabled) {
        this.matchEnabled = matchEnabled;
    }

    public void addListener(IMatchActionListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    /**
     * Listeners read matchAction when the message is handled, not when it was posted, so each
     * delivery carries the value current at that moment.
     */
    public void setMatchAction(VideoMatchActionEnum action) {
        matchAction = action;
        uiHandler.sendEmptyMessage(0);
    }

    public void setMatchInfo(MatchInfo info) {
        this.matchInfo = info;
    }

    /**
     * Skips the server cancel while a video is downloading, but always resets the search state and
     * notifies CANCEL_MATCHINTG; it blocks on the network and always returns true.
     */
    public boolean cancelMatch() {
        LogUtil.info(TAG, "取消匹配 是否在下载视频中：" + downloadingVideo);
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("取消匹配 是否在下载视频中：" + downloadingVideo);
        if (!downloadingVideo) {
            RestClientBuilder restClientBuilder = RestClient.builder();
            restClientBuilder.url("/xchat/user/userApi/VideoMatchCancel");
            restClientBuilder.build(BaseResponse.class).execute();
        }
        resetMatchState();
        setMatchAction(VideoMatchActionEnum.CANCEL_MATCHINTG);
        return true;
    }

    public void setMcnFlag(boolean mcnFlag) {
        this.mcnFlag = mcnFlag;
    }

    /**
     * Posts VideoDateRefreshEvent on every set, even when the count is unchanged.
     */
    public void setVideoDateCount(int count) {
        this.videoDateCount = count;
        EventBus.getDefault().post(new VideoDateRefreshEvent());
    }

    public void setMcnChargeTotal(int mcnChargeTotal) {
        this.mcnChargeTotal = mcnChargeTotal;
    }

    /**
     * Acts only during a search; the toast shows on the calling thread, and the blocking cancel
     * runs in the background.
     */
    public void onAppBackground() {
        LogUtil.debug(TAG, "home去后台了");
        if (isMatching()) {
            LogUtil.debug(TAG, "home去后台了取消匹配");
            CommonToast.show(KlCore.getContext().getString(R.string.you_left_videomatch));
            RxTools2Kt.exec(new IExec<Object>() {
                @Override
                public Object doInBackground() throws Exception {
                    cancelMatch();
                    return null;
                }

                @Override
                public void onSuccess(Object o) {

                }

                @Override
                public void onError(@NotNull LocaleException e) {

                }
            }, VideoMatchManager.class);
        }

    }

    public void setVipInfo(VipManager.VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * resetState also clears matchInfo and notifies LEAVE_VIDEO_PAGE, with no hangup request.
     */
    public void clearMatch() {
        this.matchInfo = null;
        resetState();
    }

    /**
     * Posts the hangup event at once, then runs forceLeave in the background because it may sleep
     * while waiting for charges.
     */
    public void onConnectionLost() {
        LogUtil.info(TAG, "连接丢失挂断");
        MatchVideoHangupEvent event = new MatchVideoHangupEvent();
        EventBus.getDefault().post(event);
        RxTools2Kt.exec(new IExec<Object>() {
            @Override
            public Object doInBackground() throws Exception {
                forceLeave();
                return null;
            }

            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onError(@NotNull LocaleException e) {

            }
        }, VideoMatchManager.class);
    }

    /**
     * Synchronized with the charge requests; the response is not checked, and listeners are told
     * START_MATCHING before filterSex is recorded.
     */
    public synchronized boolean startMatch(int filter_sex) {
        LogUtil.info(TAG, "开始匹配：filter_sex:" + filter_sex);
        RestClientBuilder builder = RestClient.builder();
        builder.param("filter_sex", filter_sex);
        builder.url("/xchat/user/userApi/GetVideoMatchUsers");
        builder.build(BaseResponse.class).execute();
        markMatching();
        setMatchAction(VideoMatchActionEnum.START_MATCHING);
        filterSex = filter_sex;
        return true;
    }

    /**
     * 切换静音状态
     */
    public void setMuted(boolean muted) {
        // Needs a VoiceStatus from startVoiceEngine; the early return relies on the value cached
        // by postValue, which may lag a change made just before.
        if (voiceStatus.mutedLiveData.getValue() == muted) {
            return;
        }

        VoiceEngineManager eng = VoiceEngineManager.getInstance();
        eng.setMuted(muted);
        voiceStatus.setMuted(muted);
    }

    /**
     * Sends hangup type 3 and calls resetState directly on the calling thread, so
     * afterVideoCallEnd and its end-of-call event are not run; it always returns true.
     */
    public boolean forceHangUpSync(String channelId, long peerUid) {
        long dur = (voiceStatus != null) ? ((SystemClock.elapsedRealtime() - voiceStatus.getStartTime()) / 1000L) : 0;
        LogUtil.info(TAG, "挂断视频");
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("forceHangUpVideoCallSync 挂断视频，时长：" + dur);
        try {
            RestClientBuilder builder = RestClient.builder();
            builder.url("/xchat/user/userApi/VideoMatchHangup");
            builder.param("channel_id", channelId);
            builder.param("target_user_id", peerUid);
            builder.param("duration", dur);
            builder.param("hang_up_type", 3);
            VideoMatchHangup rs = builder.build(VideoMatchHangup.class).execute();
            validMatch = rs.isValidMatch();
        } catch (Exception e) {

        }
        stopVoiceEngine();

        waitForCharging(dur);
        resetState();
        return true;
    }

    /**
     * True only when the peer of the current match is an MCN user.
     */
    private boolean isMcnUserMatch() {
        if (matchInfo != null && matchInfo.getUserBase() != null) {
            return matchInfo.getUserBase().isMcnUser();
        }
        return false;
    }

    VideoMatchActionEnum matchAction;

    /**
     * Opens the video page first, then enterCall decides whether to start billing, then listeners
     * get ENTER_VIDEO_PAGE.
     */
    public void enterVideoPage(Context context) {
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("去视频页面了");
        ARouter.getInstance().build("/video/data").navigation(context);
        enterCall();
        setMatchAction(VideoMatchActionEnum.ENTER_VIDEO_PAGE);
    }

    public boolean isChargeScenario() {
        return isMatchChargeable() || isMcnUserMatch();
    }

    /**
     * Runs on the main thread through message 1. A charge scenario defers to postCallEndIfNeeded;
     * otherwise a VIP gets the end event only after at least one whole second, e.g. 800 ms gives a
     * callDuration of 0 and no event. resetState then always runs.
     */
    private void afterVideoCallEnd() {
        if (isChargeScenario()) {
            LogUtil.info(TAG, "afterCheckCharge");
            postCallEndIfNeeded();
        } else {
            LogUtil.info(TAG, "onVideoCallEnd else");
            if (vipInfo != null && vipInfo.isVip() && voiceStatus != null) {
                callDuration = (SystemClock.elapsedRealtime() - voiceStatus.getStartTime()) / 1000L;
                LogUtil.debug(TAG, "calltime:" + callDuration);
                if (callDuration > 0) {
                    LogUtil.debug(TAG, "这是vip达到时间了，需要通知弹窗");
                    VideoMatchCallEndEvent event = new VideoMatchCallEndEvent();
                    event.setMatchInfo(matchInfo);
                    event.setValidMatch(validMatch);
                    EventBus.getDefault().post(event);
                }
            }
        }
        resetState();
    }

    /**
     * Clears the call state but keeps matching, needsCharge, vipInfo, matchConfig, sessionId,
     * balance, mcnChargeTotal and mcnFlag. The VIP refresh is started before chargedOnce is
     * cleared.
     */
    private void resetState() {
        if (chargedOnce) {
            refreshVip();
        }
        cancelIntervalTimer();
        voiceStatus = null;
        inVideoCall = false;
        matchInfo = null;
        chargedOnce = false;
        charging = false;
        downloadingVideo = false;
        mcnCharging = false;
        mcnCharged = false;
        callSeconds = 0;
        validMatch = false;
        callDuration = 0L;
        filterSex = 0;
        if (engineRoom != null) {
            engineRoom.removeListener(VideoMatchManager.this);
            engineRoom = null;
        }
        remoteJoined = false;
        cancelCountDown();
        setMatchAction(VideoMatchActionEnum.LEAVE_VIDEO_PAGE);
    }

    /**
     * Clears only the search fields; the call fields are left to resetState.
     */
    private void resetMatchState() {
        matching = false;
        filterSex = 0;
        downloadingVideo = false;
    }

    private void markMatching() {
        matching = true;
    }

    /**
     * The charge scenario is checked once here, so matchInfo, matchConfig and vipInfo must be set
     * before the call starts or no timer runs.
     */
    private void enterCall() {
        inVideoCall = true;
        matching = false;
        downloadingVideo = false;
        validMatch = false;
        if (isChargeScenario()) {
            startTimer();
        }
    }

    /**
     * Joins with this user's own MCN status and wraps the returned room with the join time.
     */
    private VoiceStatus createVoiceStatus(long myID, String agoraToken, String channelId) {
        LogUtil.verbose("robin", "[" + myID + "] [" + agoraToken + "][" + channelId + "]");
        boolean isMcn = UserManager.getInstance().getUser().isMcnUser();
        AbsEngineRoomInfo engineRoomInfo = VoiceEngineManager.getInstance().joinChannel(
                channelId, agoraToken, false, isMcn);
        return new VoiceStatus(engineRoomInfo);
    }

    /**
     * The outer test requires some charge state or an MCN peer; the inner test posts only if a
     * charge completed or the peer is MCN, e.g. needsCharge alone with no charge made and a
     * non-MCN peer posts nothing.
     */
    private void postCallEndIfNeeded() {
        if (charging || chargedOnce || needsCharge || isMcnUserMatch()) {
            if (chargedOnce || mcnCharged) {
                VideoMatchCallEndEvent event = new VideoMatchCallEndEvent();
                event.setMatchInfo(matchInfo);
                event.setValidMatch(validMatch);
                EventBus.getDefault().post(event);
            } else if (isMcnUserMatch()) {
                VideoMatchCallEndEvent event = new VideoMatchCallEndEvent();
                event.setMatchInfo(matchInfo);
                event.setValidMatch(validMatch);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Allows one scene-zero charge per call: chargedOnce blocks repeats, charging blocks overlap,
     * and inVideoCall stops charges after the call ends.
     */
    private void chargeIfNeeded() {
        if (isChargeScenario() && !chargedOnce && !charging && inVideoCall) {
            chargeVideo();
        }
    }

    //非主线程，如果正在扣费，最多等约2s
    private void waitForCharging(long dur) {
        // Recorded before waiting, so getLastSyncTime reflects this hangup even if the wait is cut
        // short.
        lastSyncTime = dur;
        if (charging || mcnCharging) {
            LogUtil.info(TAG, "等待扣费完成: mIsCharging:" + charging + " mIsMcnCharging:" + mcnCharging);
        }
        int monitor = 0;
        // Polls every 200 ms and gives up after 10 polls; e.g. a charge finishing at 450 ms ends
        // the loop after the third sleep, at about 600 ms. An interrupt is only printed, and the
        // loop continues.
        while (charging || mcnCharging) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            monitor++;
            //超过2s就不等了
            if (monitor >= 10) {
                break;
            }
        }
        LogUtil.info(TAG, "扣费完成");
    }

    /**
     * Charges once when callSeconds reaches the configured start and then every 60 s after it;
     * with a start of 10, charges fall on seconds 10, 70 and 130. Because startTimer increments
     * first, a start of 0 is never matched exactly and the first charge falls at 60.
     */
    private void mcnBillingTick() {
        //mcn用户计费逻辑
        long billingBeginTime = 0;
        if (matchInfo != null && matchInfo.getUserBase() != null
                && matchInfo.getUserBase().isMcnUser()
                && matchConfig != null
                && getChargeNum() > 0
                && voiceStatus != null && inVideoCall) {
            billingBeginTime = matchConfig.getMcnBillingBeginTime();
            LogUtil.info(TAG, "check " + callSeconds);
            if (callSeconds == billingBeginTime) {
                LogUtil.info(TAG, "时间到了，第一次扣费");
                mcnCharge();
            } else if (callSeconds > billingBeginTime) {
                if ((callSeconds - billingBeginTime) % 60 == 0) {
                    LogUtil.info(TAG, "过了一分钟，再次扣费");
                    mcnCharge();
                }
            }
        } else {
            // Logs only the first failed condition, in the same order as the check above.
            if (matchInfo == null) {
                LogUtil.info(TAG, "match info null");
            } else if (matchInfo.getUserBase() == null) {
                LogUtil.info(TAG, "match user base info null");
            } else if (matchConfig == null) {
                LogUtil.info(TAG, "match config null");
            } else if (getChargeNum() <= 0) {
                LogUtil.info(TAG, "mcn cost <= 0");
            } else if (voiceStatus == null) {
                LogUtil.info(TAG, "curStatus null");
            } else if (!inVideoCall) {
                LogUtil.info(TAG, "isInVideoCall false");
            }
        }
    }

    /**
     * 如果规定时间内(默认10秒)远端未加入,主动挂断,提示toast
     */
    private void startConnectionCheck() {
        // The timeout applies only when there is no match or the match has no video URL; a
        // configured value of 0 falls back to 10 seconds, and any earlier countdown is replaced.
        if ((matchInfo == null || TextUtils.isEmpty(matchInfo.getVideoUrl()))) {//无视频才下发超时挂断逻辑
            cancelCountDown();
            int checkSecond = ConfigManager.getInstance().getConfig().commonConfig.video_match_check_second;
            if (checkSecond == 0) {
                checkSecond = 10;
            }
            LogUtil.verbose(TAG, "check second " + checkSecond);
            countDownSubscriber = RxTools.countDown(checkSecond, new RxTools.IRxCountDown() {
                @Override
                public void onStart() {

                }

                @Override
                public void onTick(int i) {

                }

                @Override
                public void onError() {

                }

                @Override
                public void onComplete() {//规定时间内收不到viewer加入,直接断开
                    LogUtil.verbose(TAG, "remote not join,remote joined:" + remoteJoined);
                    // remoteJoined is read when the countdown ends, so a peer who joined at any
                    // time before then prevents the hangup.
                    if (!remoteJoined) {
                        CommonToast.show(KlCore.getContext().getString(R.string.connection_failed));
                        notifyHangup();
                    }
                }
            });
        }
    }

    //每秒执行一次计费检查
    private void startTimer() {
        LogUtil.info(TAG, "start timer");
        cancelIntervalTimer();
        // Each tick may do both a scene-zero charge check and an MCN tick; exceptions are caught
        // and logged inside onTick, so one failing tick is only logged.
        intervalSubscriber = RxTools.interval(1, new RxTools.IRxInterval() {
            @Override
            public void onTick() {
                try {
                    if (isMatchChargeable()) {
                        chargeIfNeeded();
                    }
                    if (isMcnUserMatch()) {
                        callSeconds++;
                        mcnBillingTick();
                    }

                } catch (Exception e) {
                    LogUtil.info(TAG, "onError :" + e.getMessage());
                }
            }

            @Override
            public void onError() {
                LogUtil.debug(TAG, "onError");
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Called only from the handler, so listeners always run on the main thread.
     */
    private void notifyListeners() {
        if (listeners != null) {
            for (IMatchActionListener listener : listeners) {
                listener.onMatchAction(matchAction);
            }
        }
    }

    /**
     * 视频匹配状态变化回调
     */
    public interface IMatchActionListener {
        void onMatchAction(VideoMatchActionEnum action);
    }
}
