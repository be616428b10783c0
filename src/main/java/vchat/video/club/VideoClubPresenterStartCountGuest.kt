/*
 * Passes a guest's user and time, with the room's flag and duration, to the view.
 */
package vchat.video.club

internal fun VideoClubPresenter.notifyGuestCount(
    data: VideoClubPresenter.Data,
    guest: VideoClubPresenter.Data.Guest,
    time: Long,
) {
    view.updateCount(data.isMasterUser, guest.user, time, data.duration)
}
