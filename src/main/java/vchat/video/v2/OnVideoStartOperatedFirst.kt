/*
 * Tells the attached view the call operation succeeded, and throws if none is attached.
 */
package vchat.video.v2

import vchat.common.call.CallManager

internal fun onVideoStartOperatedFirst(
    callOperator: CallManager.CallOperator,
    attachedView: FaceVideo2Contract.View?
) {
    attachedView!!.onCallOperated(true, callOperator)
}
