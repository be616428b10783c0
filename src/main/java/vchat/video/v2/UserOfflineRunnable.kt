/*
 * Runs when a remote user leaves the channel. It acts only when uid, widened to Long, matches the
 * call partner's userId; then it toasts that the remote side shut down and ends the call on the
 * view.
 */
package vchat.video.v2

import com.kevin.core.http.utils.ToastUtil
import vchat.common.call.CallManager
import vchat.video.R

internal class UserOfflineRunnable(private val handler: RtcEventHandler, private val operator: CallManager.CallOperator, private val uid: Int) : Runnable {
    override fun run() {
        //**远程开始退出房间**
        val remote = operator.sendToUser
        if (remote.userId == uid.toLong()) {
            ToastUtil.show(handler.presenter.context.getString(R.string.video_remote_shut_down))
            handler.presenter.attachedView?.onCallOperated(false, operator)
        }
    }
}
