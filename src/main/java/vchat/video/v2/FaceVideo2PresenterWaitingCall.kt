/*
 * Shows the call state, toasts after the remaining ring time and again after the remaining wait
 * time, then mutes on the main dispatcher.
 */
package vchat.video.v2

import com.kevin.core.http.utils.ToastUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import vchat.common.call.CallManager
import vchat.common.mvp.ExecPresenter
import vchat.video.R

internal suspend fun FaceVideo2Presenter.waitForCallee(op: CallManager.CallOperator) {
    withContext(ExecPresenter.mainDispatcher) {
        attachedView?.updateCallState(false, op.isIncomingCall, op.isVoiceCall, op.chargeNum)
    }
    // Cancelling the coroutine during either delay skips the later toasts and muting.
    delay(op.remainingRingTime)
    ToastUtil.show(context2.getString(R.string.video_mobile_is_left))
    delay(op.remainingWaitTime)
    ToastUtil.show(context2.getString(R.string.video_he_is_busy))
    withContext(ExecPresenter.mainDispatcher) {
        setMuted(true)
    }
}
