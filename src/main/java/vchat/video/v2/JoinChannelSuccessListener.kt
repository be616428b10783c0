/*
 * Handles a failure of the call message sent after joining the channel. After the default handling
 * it logs the failure and reports the call to the presenter's view as failed.
 */
package vchat.video.v2

import com.kevin.core.utils.LogUtil
import vchat.common.call.CallManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException

internal class JoinChannelSuccessListener(private val handler: RtcEventHandler, private val operator: CallManager.CallOperator) : ExecPresenter.DefaultCoroutineScopeExcetionListener() {

    override fun onException(source: Exception, error: LocaleException) {
        super.onException(source, error)
        LogUtil.info("sam_call", "发消息失败")
        handler.presenter.attachedView?.onCallOperated(false, operator)
    }
}
