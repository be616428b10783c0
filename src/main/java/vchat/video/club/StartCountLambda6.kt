/*
 * Invoking it shows the room's master on the view, then sets the master visible.
 */
package vchat.video.club

internal class StartCountLambda6(
    private val counter: StartCountTask
) {
    operator fun invoke(): Unit? {
        // Skipped if room data or master is null; visibility is still set below.
        VideoClubPresenter.roomData(counter.presenter)?.master?.let {
            VideoClubPresenter.view(counter.presenter)?.showMaster(it)
        }
        return VideoClubPresenter.view(counter.presenter)?.setMasterVisible(true)
    }
}
