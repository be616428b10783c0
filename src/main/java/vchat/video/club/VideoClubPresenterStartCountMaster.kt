/*
 * Updates the view's count with no guest user and zero time.
 */
package vchat.video.club

internal fun VideoClubPresenter.notifyMasterCount(
    data: VideoClubPresenter.Data,
) {
    view.updateCount(data.isMasterUser, null, 0L, data.duration)
}
