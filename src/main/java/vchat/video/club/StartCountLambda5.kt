package vchat.video.club

import com.kevin.core.http.net.ServerTimeManager

internal class StartCountLambda5(
    private val data: VideoClubPresenter.Data,
    private val guest: VideoClubPresenter.Data.Guest,
    private val counter: StartCountTask
) {
    /**
     * Remaining time may be negative once the server clock passes the guest's end time; it is
     * passed through unclamped.
     */
    operator fun invoke() {
        // time left for the guest, measured against the server clock
        VideoClubPresenter.view(counter.presenter)?.showGuestCountdown(data.isMasterUser, guest.user, (guest.endTime - ServerTimeManager.getInstance().serverTime), data.duration)
    }
}
