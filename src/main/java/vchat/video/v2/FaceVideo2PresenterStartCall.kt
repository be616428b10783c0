/*
 * Resets the operator's start time, then joins its channel with local video and audio muted and
 * begins waiting. Unlike start, it shows no dialog.
 */
package vchat.video.v2

import com.kevin.core.utils.LogUtil
import vchat.common.call.CallManager
import vchat.common.mvp.StorageContext

/**
 * 开始音视频会话
 */
internal suspend fun FaceVideo2Presenter.startCall(storageContext: StorageContext) {
    val operator = CallManager.getInstance().callOperator
    operator.resetStartTime()
    videoChatManager.muteLocalVideo(true)
    videoChatManager.muteLocalAudio(true)
    videoChatManager.joinChannel(null, operator.channelId, "", storageContext.uid.toInt()).let {
        LogUtil.log("robin_call", "join=$it")
    }
    onWaitingStart(operator.isIncomingCall)
}
