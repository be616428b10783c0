/*
 * Marks the presenter ready before calling the view's onReady, so the flag is set even without a
 * view.
 */
package vchat.video.club

internal class StartCountLambda7(
    private val counter: StartCountTask
) {
    operator fun invoke(): Unit? {
        VideoClubPresenter.setReady(counter.presenter, true)
        return VideoClubPresenter.view(counter.presenter)?.onReady()
    }
}
