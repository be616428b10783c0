package vchat.video.v2

import com.kevin.core.http.utils.ToastUtil
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.withContext
import vchat.common.call.CallManager
import vchat.common.greendao.im.ImCallMessageBean
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext
import vchat.video.R

/**
 * The ways a call screen ends, and the windows shown before a paid or free call rings. Each end
 * tells the other side (the CALL hang-up message, through CallManager) before the view closes.
 */

/** Hang up / refuse button: ends the call, sending the talk time once it was connected. */
internal suspend fun FaceVideo2Presenter.pHangup() {
    // The operator is taken before hangUp, so the view is told of the call that just ended,
    // whatever CallManager holds afterwards.
    val operator = CallManager.getInstance().callOperator
    CallManager.getInstance().hangUp()
    // Only the view call moves to the main dispatcher; hangUp runs in the caller's context.
    withContext(ExecPresenter.mainDispatcher) {
        attachedView?.onCallOperated(false, operator)
    }
}

/** The camera / microphone were refused: the call is called off. */
internal suspend fun FaceVideo2Presenter.noPermissionClose() {
    val operator = CallManager.getInstance().callOperator
    CallManager.getInstance().cancelCall()
    withContext(ExecPresenter.mainDispatcher) {
        // Without an operator, the view is told through notifyCallNotOperated(null).
        if (operator != null) {
            noPermissionCloseAction(operator)
        } else {
            notifyCallNotOperated(null)
        }
    }
}

/** Nobody took the call (timeOut: the ring time ran out), or it was gone when taken. */
internal suspend fun FaceVideo2Presenter.refuse(timeOut: Boolean) {
    val operator = CallManager.getInstance().callOperator
    // There is nothing to hang up when the call is already gone, but the view is still told to
    // close.
    if (operator != null) {
        val type = if (timeOut) ImCallMessageBean.HangUpType.TIME_OUT_CLOSE else ImCallMessageBean.HangUpType.USER_CLOSE
        CallManager.getInstance().hangUpWith(false, type, 0)
    }
    withContext(ExecPresenter.mainDispatcher) {
        attachedView?.onCallOperated(false, operator)
    }
}

/** The caller will not or cannot pay for the call: it is called off before it rings. */
internal suspend fun FaceVideo2Presenter.refuseNoMoney() {
    val operator = CallManager.getInstance().callOperator
    CallManager.getInstance().cancelCall()
    withContext(ExecPresenter.mainDispatcher) {
        // onPayFailed touches a Toast and the view, so it runs on the main dispatcher.
        onPayFailed(operator)
    }
}

/** The balance ran out during the call (already hung up): the screen closes with a hint. */
internal fun FaceVideo2Presenter.onPayFailed(operator: CallManager.CallOperator?) {
    // This is not a suspending function, so callers must already be on the main thread.
    ToastUtil.show(context2.getString(R.string.you_have_insuficient_diamond_please_recharge_start))
    attachedView?.onCallOperated(false, operator)
}

/** The screen goes: the ringtone, the clip and the channel are left, the engine dropped. */
internal fun FaceVideo2Presenter.releaseEngin(noMoney: Boolean?, callOperator: CallManager.CallOperator?) {
    LogUtil.log("app_call", "release engine noMoney=$noMoney $callOperator")
    stopRingtone()
    fakeVideoView?.release()
    // Set to null after release, so a second release skips the clip.
    fakeVideoView = null
    videoChatManager.release()
    // Only an explicit true shows the hint; null and false stay silent.
    if (noMoney == true) {
        ToastUtil.show(context2.getString(R.string.you_have_insuficient_diamond_please_recharge_start))
    }
}

/** A free outgoing call: who is called, shown before it rings (the caller then rings at once). */
internal fun FaceVideo2Presenter.onFreeCall(operator: CallManager.CallOperator, storageContext: StorageContext) {
    showJoinedCall(operator, storageContext)
}

/** A paid outgoing call: who is called and the price; it rings once the user confirms. */
internal fun FaceVideo2Presenter.onShowFeeDialog(operator: CallManager.CallOperator, storageContext: StorageContext) {
    showJoinedCall(operator, storageContext)
    // Free minutes carry the call until the balance is checked again.
    attachedView?.showFeeDialog(operator.chargeNum, operator.hasEnoughDiamond() || operator.freeMin > 0)
}
