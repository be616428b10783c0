/*
 * Pushes the operator's incoming, voice and charge details to any attached view.
 */
package vchat.video.v2

import vchat.common.call.CallManager

internal fun FaceVideo2Presenter.showCallState(op: CallManager.CallOperator) {
    attachedView?.updateCallState(false, op.isIncomingCall, op.isVoiceCall, op.chargeNum)
}
