/*
 * Runs when the call's connection is lost. A realtime call first sends a USER_CLOSE hang-up. In
 * every case it then toasts a network error and reports the call to the presenter's view as
 * failed.
 */
package vchat.video.v2

import com.kevin.core.http.utils.ToastUtil
import com.kevin.core.utils.LogUtil
import vchat.common.call.CallManager
import vchat.common.greendao.im.ImCallMessageBean
import vchat.video.R

internal class ConnectionLostRunnable(private val operator: CallManager.CallOperator, private val handler: RtcEventHandler) : Runnable {
    override fun run() {
        val callDuration = operator.callDuration

        //发送结束消息
        if (operator.isRealtimeCall) {
            // The first argument is true only when some duration was recorded, and the length is
            // truncated to whole units of 1000, so 65400 gives 65 and 0 gives false with 0.
            CallManager.getInstance().hangUpWith(callDuration > 0, ImCallMessageBean.HangUpType.USER_CLOSE, (callDuration / 1000).toInt())
        }

        ToastUtil.show(handler.presenter.context.getString(R.string.video_text_net_error))

        //finish activity
        LogUtil.info("sam_call", "链接丢失")
        handler.presenter.attachedView?.onCallOperated(false, operator)
    }
}
