/*
 * Starts a call for the current call operator. Outgoing calls that are free, unaffordable or
 * charged end after showing a dialog on the main dispatcher. All other calls join the channel with
 * local media muted and show the joined screen.
 */
package vchat.video.v2

import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.withContext
import vchat.common.call.CallManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext

internal suspend fun FaceVideo2Presenter.start(storageContext: StorageContext) {
    videoChatManager.init(context, rtcEventHandler)
    val callOperator = CallManager.getInstance().callOperator
    LogUtil.log("robin_call", "$callOperator")
    // With no operator there is nothing to join, so the view is told on the main dispatcher and
    // the method returns.
    if (callOperator == null) {
        withContext(ExecPresenter.mainDispatcher) {
            notifyCallNotOperated(callOperator)
        }
        return
    }
    // The dialog branches apply only to outgoing calls, and incoming calls go straight to joining.
    if (!callOperator.isIncomingCall) {
        if (callOperator.isFreeCallFlag) {
            LogUtil.log("robin_call", "is free call")
            // 免费通话, 先弹出免费通话窗口, 再开始请求相关参数
            if (!callOperator.isVoiceCall) videoChatManager.startPreview()
            withContext(ExecPresenter.mainDispatcher) {
                onFreeCall(callOperator, storageContext)
            }
            loadChargeInfo()
            return
        }
        // For example, too few diamonds with freeMin 0 shows the fee dialog without joining.
        if (!callOperator.hasEnoughDiamond() && callOperator.freeMin <= 0) {
            if (!callOperator.isVoiceCall) videoChatManager.startPreview()
            withContext(ExecPresenter.mainDispatcher) {
                onShowFeeDialog(callOperator, storageContext)
            }
            return
        }
        if (callOperator.chargeNum > 0) {
            LogUtil.log("robin_call", "show fee dialog")
            if (!callOperator.isVoiceCall) videoChatManager.startPreview()
            withContext(ExecPresenter.mainDispatcher) {
                onShowFeeDialog(callOperator, storageContext)
            }
            return
        }
    }
    // Local media is muted before the join, so the channel is entered silently and without video.
    videoChatManager.muteLocalVideo(true)
    videoChatManager.muteLocalAudio(true)
    val join = videoChatManager.joinChannel(null, callOperator.channelId, "", storageContext.uid.toInt())
    LogUtil.log("robin_call", "join=$join")
    if (!callOperator.isVoiceCall) {
        videoChatManager.startPreview()
        LogUtil.log("robin_call", "startPreview=$join")
    }
    withContext(ExecPresenter.mainDispatcher) {
        showJoinedCall(callOperator, storageContext)
    }
    onWaitingStart(callOperator.isIncomingCall)
}
