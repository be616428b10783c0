/*
 * Starts the media side of an accepted call. It unmutes local audio, and local video unless the
 * call is voice only, then binds a remote view and refreshes the invite and call-state UI. A video
 * call that is not realtime plays a clip in FakeVideoView instead of a live stream. When the clip
 * ends, the call is refused and a toast is shown. When it completes, success is reported through
 * onVideoStartOperatedFirst. A live video call binds the view from videoChatManager for userId, or
 * the callee's id when that is null. The clip path switches to the main dispatcher.
 */
package vchat.video.v2

import com.kevin.core.http.utils.ToastUtil
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import vchat.common.call.CallManager
import vchat.common.event.CutChargeEvent
import vchat.common.mvp.ExecPresenter
import vchat.video.R
import vchat.video.date.FakeVideoView

internal suspend fun FaceVideo2Presenter.onVideoStartCoroutine(
    callOperator: CallManager.CallOperator,
    userId: Long?
) {
    if (!callOperator.isVoiceCall) {
        videoChatManager.muteLocalVideo(false)
    }
    videoChatManager.muteLocalAudio(false)

    LogUtil.log(
        "app_call",
        "video start ${callOperator.isRealtimeCall} ${callOperator.isIncomingCall} "
    )
    if (!callOperator.isRealtimeCall && !callOperator.isVoiceCall) {
        ExecPresenter.mainDispatcher.let {
            withContext(it) {
                // Only one clip view is kept, so the previous one is released before it is
                // replaced.
                fakeVideoView?.release()
                val view = FakeVideoView(context, callOperator.bean.video_url,
                        callOperator.bean.close_second,
                        onPlayEnd = {
                            refuseCall()
                            if (callOperator.isPaidVideoCall) {
                                // Paid calls also post CutChargeEvent when the clip ends.
                                EventBus.getDefault().post(CutChargeEvent())
                                ToastUtil.show(context.getString(R.string.the_host_hangup))
                            } else {
                                ToastUtil.show(context.getString(R.string.video_remote_shut_down))
                            }
                        },
                        onComplete = { onVideoStartOperatedFirst(callOperator, attachedView) })
                fakeVideoView = view
                // The clip's call time counts from here (getCallDuration of a clip call).
                callOperator.markPlayStart()
                attachedView?.onBindRemoveView(view)

            }
        }
    } else {
        if (!callOperator.isVoiceCall) {
            attachedView?.onBindRemoveView(videoChatManager.setupVideoView(userId
                ?: callOperator.sendToUser.userId))
        }
    }

    attachedView?.showInvite(
        callOperator.isVoiceCall,
        callOperator.sendToUser,
        callOperator.chargeNum,
        true
    )
    attachedView?.updateCallState(
        true,
        callOperator.isIncomingCall,
        callOperator.isVoiceCall,
        callOperator.chargeNum
    )
}
