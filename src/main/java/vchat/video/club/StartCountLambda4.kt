/*
 * Invoking it calls showCountdownNext on the presenter's view, returning null when no view exists.
 */
package vchat.video.club

internal class StartCountLambda4(
    private val counter: StartCountTask
) {
    operator fun invoke(): Unit? {
        return VideoClubPresenter.view(counter.presenter)?.showCountdownNext()
    }
}
