/*
 * Receives engine callbacks and sends them to FaceVideo2Presenter or to runnables posted on
 * AppHandler, reading the current call from CallManager each time. Only outgoing calls
 * (isIncomingCall false) act on joining and on the first audio frame. When the local user joins,
 * the call message is sent. When the first remote audio frame arrives, the video call starts for
 * that uid. Lost connections and departed users are passed to runnables only while a call operator
 * exists. The other callbacks only log.
 */
package vchat.video.v2

import com.kevin.core.app.AppHandler
import com.kevin.core.utils.LogUtil
import io.agora.rtc.IRtcEngineEventHandler
import vchat.common.call.CallManager
import vchat.common.manager.UserManager

internal class RtcEventHandler(
    val presenter: FaceVideo2Presenter
) : IRtcEngineEventHandler() {
    override fun onConnectionLost() {
        super.onConnectionLost()
        LogUtil.log("app_call", "connection lost")
        // The runnable is posted to AppHandler rather than run inside the callback, and nothing is
        // posted when no call is active.
        CallManager.getInstance().getCallOperator()?.let { callOperator ->
            AppHandler.post(ConnectionLostRunnable(callOperator, this))
        }
    }

    override fun onError(err: Int) {
        LogUtil.log("app_call", "出错了 $err")
        super.onError(err)

    }

    override fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {
        super.onFirstRemoteAudioFrame(uid, elapsed)
        LogUtil.log("app_call", "第一帧音频 ${CallManager.getInstance().getCallOperator()}")
        LogUtil.log("app_call", "第一帧音频 $uid")
        LogUtil.log(
            "app_call",
            "第一帧音频 ${CallManager.getInstance().getCallOperator()?.isIncomingCall} ${CallManager.getInstance().getCallOperator()?.sendToUser?.userId}"
        )
        // A null operator is not equal to false, so nothing starts when no call is active.
        if (CallManager.getInstance().getCallOperator()?.isIncomingCall == false) {
            presenter.startVideoCall(uid.toLong())
        }
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        super.onJoinChannelSuccess(channel, uid, elapsed)
        val callOperator = CallManager.getInstance().getCallOperator()
        LogUtil.log("app_call", "cur ${callOperator}")
        LogUtil.log("app_call", "用户${uid}加入")
        LogUtil.log("app_call", "${CallManager.getInstance().getCallOperator()?.isIncomingCall} ")
        if (CallManager.getInstance().getCallOperator()?.isIncomingCall == false) {
            // The local user's id is narrowed to Int to match the engine's Int uid.
            if (uid == UserManager.getInstance().getUser().userId.toInt()) {
                LogUtil.log("app_call", "ready send call")
                presenter.sendCallMessage(JoinChannelSuccessListener(this, callOperator))
            }
        }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        super.onUserJoined(uid, elapsed)
        LogUtil.log("app_call", "用户joined $uid")
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        super.onUserOffline(uid, reason)
        LogUtil.log("app_call", "用户离开了 $uid $reason")
        CallManager.getInstance().getCallOperator()?.let { callOperator ->
            AppHandler.post(UserOfflineRunnable(this, callOperator, uid))
        }
    }
}
