/*
 * Logs and then tells the attached view, if any, that the call operation failed.
 */
package vchat.video.v2

import com.kevin.core.utils.LogUtil
import vchat.common.call.CallManager

internal fun FaceVideo2Presenter.noPermissionCloseAction(callOperator: CallManager.CallOperator) {
    LogUtil.log("app_call", "")
    attachedView?.onCallOperated(false, callOperator)
}
