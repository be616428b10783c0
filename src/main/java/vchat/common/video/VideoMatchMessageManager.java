/*
 * Handles incoming video-match IM messages. onMatchMessageReceived casts the content to
 * ImMatchCallMessageBean, skips it while more messages are pending, and branches on callType.
 * Start and direct-enter messages pass through handleDirectEnter, which may download an attached
 * short video first. processMatchCall then ends any running match call, builds a MatchInfo and
 * hands it to routeMatchInfo, which rejects it, hangs it up, leaves a voice room, or opens the
 * match page. Shared state lives in the VideoMatchManager singleton, and blocking work runs
 * through RxTools2Kt.exec in a background step with success and error callbacks.
 */
package vchat.common.video;

import android.text.TextUtils;

import com.kevin.core.app.AppManager;
import com.kevin.core.app.KlCore;
import com.kevin.core.utils.AppUtils;
import com.kevin.core.utils.LogUtil;
import com.kevin.core.utils.MD5;

import io.rong.imlib.model.MessageContent;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.R;
import vchat.common.entity.matchvideo.MatchInfo;
import vchat.common.event.MatchVideoEvent;
import vchat.common.event.MatchVideoHangupEvent;
import vchat.common.greendao.im.ImMatchCallMessageBean;
import vchat.common.manager.DownloadHelper;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.provider.ProviderFactory;
import vchat.common.util.LogMonitor;
import vchat.common.util.LogMonitorTag;
import vchat.common.voice.manager.RoomManager;
import vchat.common.widget.CommonToast;

/**
 * function:处理的消息有三种
 * im.MATCH_CALL_MCN_START 达人收到匹配成功，
 * im.MATCH_CALL_DERECT_ENTER 用户收到直接进入
 * <p>
 * function:挂断只有一种
 * im.MATCH_CALL_END
 */

public class VideoMatchMessageManager {

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so every caller
     * gets the same instance.
     */
    private static final class HOLDER {
        public static final VideoMatchMessageManager instance = new VideoMatchMessageManager();
    }

    public static VideoMatchMessageManager getInstance() {
        return HOLDER.instance;
    }

    /**
     * The type is 0 for a streamer start message and 1 for a direct-enter message. The call status
     * is checked first, then voice-room membership, and only when neither holds is the match
     * dispatched straight away.
     */
    private void routeMatchInfo(MatchInfo matchInfo,int type){

        //仍然正在通话  拒绝匹配到的用户  或者是  直接挂断
        if(ProviderFactory.getInstance().getVideoServiceProvider().getCallStatus()) {

            // While another call is active, a start match (0) is refused and a direct-enter match
            // (1) is hung up. The current call keeps running.
            if(type == 0){
                rejectMatchVideo(matchInfo);
            }else{
                hangupMatchVideoInCall(matchInfo);
            }

        }else if(RoomManager.getInstance().isJoined() && RoomManager.getInstance().getRoomInfo() != null ){

            // 退出语音聊天室
            RxTools2Kt.exec(new IExec<Object>() {

                @Override
                public Object doInBackground() throws Exception {
                    // The room is left on a background thread. The toast and dispatch run only
                    // after leaving succeeds; if leaving fails, onError is empty and the match is
                    // not dispatched.
                    return RoomManager.getInstance().leaveRoomSync(RoomManager.getInstance().getRoomInfo());
                }

                @Override
                public void onSuccess(Object o) {
                    CommonToast.show(KlCore.getContext().getString(R.string.you_left_chatroom));
                    dispatchWhenForeground(matchInfo,type);
                }

                @Override
                public void onError(@NotNull LocaleException e) {

                }
            }, VideoMatchMessageManager.class);


        }
        else{
            dispatchWhenForeground(matchInfo,type);
        }
    }

    /*
     * 挂断消息是否属于当前通话的频道
     * */
    private boolean isCurrentMatchChannel(ImMatchCallMessageBean bean) {
        // Returns true only while in a video call whose stored MatchInfo has the same channelId as
        // the message, compared with equals on bean.channelId.
        if (VideoMatchManager.getInstance().inVideoCall) {
            MatchInfo matchInfo1 = VideoMatchManager.getInstance().getMatchInfo();
            if (matchInfo1 != null) {
                if (bean.channelId.equals(matchInfo1.getChannelId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * function:处理返回的是小视频的逻辑,需要先预先下载下来缓存
     * */
    private void downloadMatchVideo(final ImMatchCallMessageBean bean, final int type) {
        final String videoUrl = bean.video_url;
        // The downloading flag is set before the download starts. Each callback clears it only
        // when matching is still enabled.
        VideoMatchManager.getInstance().setDownloadingVideo(true);
        // 开始下载
        RxTools2Kt.exec(new IExec<String>() {

            // If the download fails, bean.video_url keeps the remote URL and the match still goes
            // on through processMatchCall.
            @Override
            public void onError(@NotNull LocaleException e) {
                // 有可能下载了一半，用户主动退出了页面
                if (VideoMatchManager.getInstance().isMatchEnabled()) {
                    VideoMatchManager.getInstance().setDownloadingVideo(false);
                    processMatchCall(bean,type);
                } else {
                    LogUtil.warn("vchat_videomatch", "已经取消了");
                }
            }

            @Override
            public String doInBackground() throws Exception {
                // 下载视频
                DownloadHelper downloadHelper = new DownloadHelper();
                // The file name is the MD5 of the URL inside the app cache dir, so the same URL
                // always maps to the same cache path.
                File videoFile = new File(KlCore.getContext().getCacheDir().getAbsolutePath(), MD5.encode(videoUrl));
                LogUtil.info("vchat_videomatch", "下载" + videoFile);
                downloadHelper.download(videoUrl, videoFile);
                LogUtil.info("vchat_videomatch", "下载成功 地址:" + videoFile.getAbsolutePath());
                return videoFile.getAbsolutePath();
            }

            @Override
            public void onSuccess(String localPath) {
                if (VideoMatchManager.getInstance().isMatchEnabled()) { // 有可能下载了一半，用户主动退出了页面
                    // Swapping the remote URL for the local path makes buildMatchInfo put the
                    // cached file into MatchInfo.setVideoUrl.
                    bean.video_url = localPath;
                    VideoMatchManager.getInstance().setDownloadingVideo(false);
                    processMatchCall(bean,type);
                } else {
                    LogUtil.warn("vchat_videomatch", "已经取消了");
                }
            }

        }, VideoMatchMessageManager.class);
    }

    /*
     * function:在正在通话下  挂断当前通话,再处理新的匹配
     *
     * */
    private void hangupCurrentVideo( final ImMatchCallMessageBean bean,final int type) {
        // A MatchVideoHangupEvent is posted first, then the current channel is hung up in the
        // background. Both onSuccess and onError go on to build and route the new match, so the
        // new match goes ahead even if the hangup fails. With no stored MatchInfo, no hangup is
        // done.
        final MatchInfo matchInfo1 = VideoMatchManager.getInstance().getMatchInfo();
        if (matchInfo1 != null) {
            LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("挂断当前视频");
            MatchVideoHangupEvent matchVideoHangupEvent = new MatchVideoHangupEvent();
            EventBus.getDefault().post(matchVideoHangupEvent);

            RxTools2Kt.exec(new IExec<Object>() {

                @Override
                public void onSuccess(Object o) {
                    // This runs after the hangup returns, so routeMatchInfo sees the call status
                    // after the old call ended.
                    MatchInfo matchInfo = buildMatchInfo(bean);
                    routeMatchInfo(matchInfo,type);

                }

                @Override
                public Object doInBackground() throws Exception {
                    //挂断当前
                    VideoMatchManager.getInstance().hangUpVideo(matchInfo1.getChannelId(), matchInfo1.getUserBase().getUserId());
                    return true;
                }

                @Override
                public void onError(@NotNull LocaleException e) {
                    MatchInfo matchInfo = buildMatchInfo(bean);
                    routeMatchInfo(matchInfo,type);
                }
            }, VideoMatchMessageManager.class);

        }else{
            MatchInfo matchInfo = buildMatchInfo(bean);
            routeMatchInfo(matchInfo,type);
        }
    }

    /*
     * function:在通话中来了匹配视频  直接挂断对方
     *
     * */
    private void hangupMatchVideoInCall(final MatchInfo matchInfo) {
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("我在视频通话过程中来的匹配视频，直接挂断");
        RxTools2Kt.exec(new IExec<Object>() {

            @Override
            public Object doInBackground() throws Exception {
                //挂断对面
                VideoMatchManager.getInstance().hangUpSync(matchInfo.getChannelId(), matchInfo.getUserBase().getUserId(), 3);
                return true;
            }

            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onError(@NotNull LocaleException e) {

            }
        }, VideoMatchMessageManager.class);

    }

    /*
     * function:在通话中来了匹配视频  直接拒绝
     *
     * */
    private void rejectMatchVideo(final MatchInfo matchInfo) {
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("我在视频通话过程中来的匹配视频，直接拒绝了");
        RxTools2Kt.exec(new IExec<Object>() {
            @Override
            public Object doInBackground() throws Exception {
                // Refuses the newly matched peer. Both callbacks are empty, so any failure is
                // ignored.
                VideoMatchManager.getInstance().refuseSync(
                        matchInfo.getChannelId(),
                        matchInfo.getUserBase().getUserId());

                return true;
            }

            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onError(@NotNull LocaleException e) {

            }
        }, VideoMatchMessageManager.class);
    }

    /*
     * function:根据应用状态  拒绝/挂断匹配，或进入匹配视频页面
     * */
    private void dispatchWhenForeground(MatchInfo matchInfo,int type) {
        // Rejects or hangs up only when the app is in the background and a current activity
        // exists. Every other case goes to the match page, including a background app with no
        // current activity.
        if (AppUtils.isBackground(KlCore.getContext()) && AppManager.getInstance().getCurrentActivity() != null) {
            if(type == 0){
                rejectMatchVideo(matchInfo);
            }else{
                hangupMatchVideoInCall(matchInfo);
            }
        } else {
            // 进入匹配视频页面
            MatchVideoEvent matchVideoEvent = new MatchVideoEvent();
            // The event is posted and the MatchInfo is stored before enterVideoPage is called with
            // the current activity.
            EventBus.getDefault().post(matchVideoEvent);
            VideoMatchManager.getInstance().setMatchInfo(matchInfo);
            VideoMatchManager.getInstance().enterVideoPage(AppManager.getInstance().getCurrentActivity());
        }
    }

    /**
     * Copies channel, coin, token and user from the message. A start message gets scene 1. A
     * direct-enter message gets scene 0 plus the video URL, the play seconds from close_second and
     * a last-free-match flag. Any other callType leaves those fields unset.
     */
    private MatchInfo buildMatchInfo(ImMatchCallMessageBean bean) {
        MatchInfo matchInfo = new MatchInfo();
        matchInfo.setChannelId(bean.channelId);
        matchInfo.setGiveCoin(bean.give_x_coin);
        matchInfo.setToken(bean.room_token);
        matchInfo.setUserBase(bean.user);
        if (bean.callType == ImMatchCallMessageBean.CallType.MATCH_CALL_MCN_START) {
            matchInfo.setScene(1);
        } else if (bean.callType == ImMatchCallMessageBean.CallType.MATCH_CALL_DERECT_ENTER) {
            //小视频
            matchInfo.setVideoUrl(bean.video_url);
            matchInfo.setPlaySecond(bean.close_second);
            matchInfo.setScene(0);
            // The flag is true only when the free match count is exactly 1: a count of 1 gives
            // true, and 2 or 0 gives false.
            matchInfo.setLastFreeMatch(VideoMatchManager.getInstance().getFreeMatchCount() == 1);
        }

        return matchInfo;
    }

    /*
     * function:已经在视频通话中了，又来一个匹配消息
     * 返回 true 表示需要先退出当前视频
     * */
    private boolean isAlreadyInVideoCall(final ImMatchCallMessageBean bean){
        // Returns true whenever a call is active and a MatchInfo is stored, whatever the channel.
        // Same channel or not only changes the log text; both cases hang up and rejoin.
        if(VideoMatchManager.getInstance().inVideoCall){
            LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("已经在视频了，又来一个");
            LogUtil.debug("vchat_videomatch", "已经在视频了，又来一个");
            final MatchInfo matchInfo1 = VideoMatchManager.getInstance().getMatchInfo();
            if (matchInfo1 != null) {
                if(bean.channelId.equals(matchInfo1.getChannelId())) {
                    LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("有一个视频在同一个频道，先退出再加入");
                    LogUtil.debug("vchat_videomatch", "有一个视频在同一个频道，先退出再加入");
                }else{
                    LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("有一个视频在不同频道，先退出再加入，老channelId:"+ matchInfo1.getChannelId());
                    LogUtil.debug("vchat_videomatch", "有一个视频在不同频道，先退出再加入，老channelId:"+ matchInfo1.getChannelId());
                }
                return true;
            }
        }

        return false;
    }

    /*
     * function:进入逻辑处理
     * 直接进入且带小视频时先下载视频，否则直接处理
     * */
    private void handleDirectEnter(final ImMatchCallMessageBean bean,int type) {
        //小视频
        if(bean.callType == ImMatchCallMessageBean.CallType.MATCH_CALL_DERECT_ENTER
                &&  !TextUtils.isEmpty(bean.video_url)){
            // Only direct-enter messages with a non-empty video_url are downloaded first. Start
            // messages never download, even when a URL is present.
            LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("是小视频");
            downloadMatchVideo(bean,type);
        }else {
            processMatchCall(bean,type);
        }
    }

    /*
     * function:收到匹配的消息
     * */
    public void onMatchMessageReceived(MessageContent messageContent, int leftMessageCount, long sentTime) {
        // The cast throws ClassCastException if a message of any other content type is passed in.
        final ImMatchCallMessageBean bean = (ImMatchCallMessageBean) messageContent;
        LogUtil.debug("vchat_videomatch", " 来了视频匹配的消息:" + bean.toString()+ " leftCount:"+leftMessageCount+" senttime:"+sentTime);
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("来了视频匹配的消息："+ bean.toString()+ " leftCount:"+leftMessageCount+" senttime:"+sentTime);
        // Only the last message of a batch is handled. For three queued messages delivered with
        // counts 2, 1 and 0, only the one with count 0 is processed.
        if(leftMessageCount > 0){// > 0 表示后面还有消息 不处理
            return;
        }
        // 达人收到匹配的消息
        if (bean.callType == ImMatchCallMessageBean.CallType.MATCH_CALL_MCN_START) {
            LogUtil.warn("vchat_videomatch", "达人收到匹配视频消息");
            LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("达人收到匹配视频消息");

            // Start messages are handled without the isMatchEnabled check that direct-enter
            // messages need.
            handleDirectEnter(bean,0);
        }
        // 收到挂断
        else if (bean.callType == ImMatchCallMessageBean.CallType.MATCH_CALL_END) {
            //需要判断是否是当前频道

            if(isCurrentMatchChannel(bean)){
                LogUtil.warn("vchat_videomatch", "收到对方挂断消息");
                // The peer hangup is forwarded only for the current channel, together with the
                // valid-match flag and the contact time.
                VideoMatchManager.getInstance().onPeerHangUp(bean.is_valid_match, bean.contact_time);
            }else{
                LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("在通话的时候来了个挂断的消息，但不在一个频道，channelId:"+bean.channelId);
                LogUtil.warn("vchat_video", "在通话的时候来了个挂断的消息，但不在一个频道，channelId:"+bean.channelId);
            }



        }
        // 用户收到匹配成功 处理
        else if (bean.callType == ImMatchCallMessageBean.CallType.MATCH_CALL_DERECT_ENTER) {
            LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("匹配成功，直接进入");
            if (VideoMatchManager.getInstance().isMatchEnabled()) {
                // Direct-enter messages are acted on only while matching is enabled; otherwise
                // they are only logged.
                handleDirectEnter(bean,1);
            } else {
                LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("不在匹配页面，消息忽略");
                LogUtil.warn("vchat_videomatch", "不在匹配页面，消息忽略");
            }
        }
    }

    /*
     * function:处理匹配消息
     * 已经在视频中时先挂断当前视频，否则直接进入
     * */

    private void processMatchCall(ImMatchCallMessageBean bean,int type) {
        //已经在视频中了，又来一个
        if(isAlreadyInVideoCall(bean)){
            // The current call is ended first, and routing of the new match follows asynchronously
            // inside hangupCurrentVideo.
            hangupCurrentVideo(bean,type);
        }else{// 进入
            LogUtil.warn("vchat_videomatch", "匹配成功，进入房间");
            LogMonitor.getInstance().getEngineForTag(LogMonitorTag.VIDEO_MATCH).log("匹配成功，进入房间");
            // With no call to end, the MatchInfo is built and routed straight away.
            MatchInfo matchInfo = buildMatchInfo(bean);
            routeMatchInfo(matchInfo,type);
        }
    }

}
