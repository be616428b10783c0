/*
 * Splits the call duration into whole minutes and the seconds left over. Within freeMin minutes it
 * shows the seconds left in the current minute; after that it shows the price.
 */
package vchat.video.v2

import vchat.common.call.CallManager

internal fun onVideoStartTimer(
    callOperator: CallManager.CallOperator,
    attachedView: FaceVideo2Contract.View?
) {
    var second = callOperator.callDuration / 1000
    val minute = second / 60

    second -= minute * 60

    // Example: 75000 ms gives minute 1 and second 15, so with freeMin 2 the view shows 45.
    val isFree = minute < callOperator.freeMin

    if (isFree) {
        attachedView?.showRemainingTime(60 - second)
    } else {
        attachedView?.showPrice(callOperator.callDuration)
    }
}
