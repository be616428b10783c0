/*
 * Tells the attached view, if there is one, that the call was not operated.
 */
package vchat.video.v2

import com.kevin.core.utils.LogUtil
import vchat.common.call.CallManager

internal fun FaceVideo2Presenter.notifyCallNotOperated(operator: CallManager.CallOperator?) {
    LogUtil.log("robin_call", "")
    attachedView?.onCallOperated(false, operator)
}
