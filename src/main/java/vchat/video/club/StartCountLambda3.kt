/*
 * Invoking it calls showCountdownStart on the presenter's view, returning null when no view
 * exists.
 */
package vchat.video.club

internal class StartCountLambda3(
    private val counter: StartCountTask
) {
    operator fun invoke(): Unit? {
        return VideoClubPresenter.view(counter.presenter)?.showCountdownStart()
    }
}
