/*
 * Runs an active call's one-second loop: after the start hook, it bills outgoing non-free calls
 * once per call minute and refreshes the timer. UI hooks run on the main dispatcher. The loop
 * never returns; only coroutine cancellation ends it.
 */
package vchat.video.v2

import com.kevin.core.http.net.exception.RestException
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import vchat.common.call.CallManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext

internal suspend fun FaceVideo2Presenter.videoStart(
        op: CallManager.CallOperator,
        channelStatus: Long,
        context: StorageContext) {

    withContext(ExecPresenter.mainDispatcher) {
        onVideoStartCoroutine(op, channelStatus)
    }

    while (true) {
        if (!op.isIncomingCall && !op.isFreeCallFlag) {
            // Example: a duration of 125000 ms gives ts 125, m 2, s 5.
            val ts = op.callDuration / 1000
            val m = ts / 60
            val s = ts % 60
            // Minutes before freeMin are sent as free, e.g. freeMin 1 makes only minute 0 free.
            val isFree = m < op.freeMin
            // Before second 55 the charge runs once per minute via endTime; from second 55 the
            // balance check runs once via startTime.
            val flag = if (s < 55) endTime != m else startTime != m
            if (flag) {
                if (s < 55) {
                    endTime = m //每分钟打一次扣费点
                    LogUtil.info("dev_call", "扣费<$s><$m><${op.freeMin}><$isFree>")
                    try {
                        CallManager.getInstance().requestCostByTime(op.channelId, op.sendToUser.userId, !op.isVoiceCall, isFree)
                    } catch (e: Exception) {
                        // Error code 6011 counts as a free minute and keeps the call; any other
                        // failure hangs up.
                        var hasFree = false
                        if (e is RestException) {
                            if (e.code == 6011) {
                                LogUtil.warn("dev_call", "free,no need pay")
                                hasFree = true
                            }
                            LogUtil.warn("dev_call", "code: ${e.code}")
                        }
                        if(!hasFree) {
                            try {
                                // hangUp errors are ignored so onPayFailed still runs.
                                CallManager.getInstance().hangUp()
                            } catch (e: Exception) {
                            }
                            withContext(ExecPresenter.mainDispatcher) {
                                onPayFailed(op)
                            }
                            LogUtil.warn("dev_call", "pay failed")
                        }
                    }
                } else {
                    startTime = m //每分钟检测一次余额
                    LogUtil.info("dev_call", "isFree?<${op.freeMin}><$isFree>")
                    // Minutes below freeMin skip the balance check.
                    if (!isFree) {
                        val hasEnough = op.hasEnoughDiamond()
                        LogUtil.info("dev_call", "检测<$s><$m>$hasEnough")
                        if (!hasEnough) {
                            try {
                                CallManager.getInstance().hangUp()
                            } catch (e: Exception) {
                            }
                            withContext(ExecPresenter.mainDispatcher) {
                                onPayFailed(op)
                            }
                        }
                    }
                }
            }
        }
        // The timer refreshes every second, billed or not.
        withContext(ExecPresenter.mainDispatcher) {
            onVideoStartTimer(op, attachedView)
        }
        delay(1000L)
    }
}
