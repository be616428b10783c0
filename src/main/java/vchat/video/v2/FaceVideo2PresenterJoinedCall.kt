/*
 * Shows the joined-call screen. For video calls, it first binds the local video view for the
 * user's uid, then shows the invite with a live countdown.
 */
package vchat.video.v2

import vchat.common.call.CallManager
import vchat.common.mvp.StorageContext

internal fun FaceVideo2Presenter.showJoinedCall(
    operator: CallManager.CallOperator,
    storageContext: StorageContext
) {
    // Voice calls skip the local view because they have no video.
    if (!operator.isVoiceCall) {
        attachedView?.onBindLocaleView(videoChatManager.setupVideoView(storageContext.uid))
    }
    attachedView?.showInvite(
        isVoice = operator.isVoiceCall,
        toUser = operator.sendToUser,
        fee = operator.chargeNum,
        aliveCountdown = true
    )
}
