package vchat.video.induce

/**
 * The lambda for restarting the next user data.
 *
 * @param presenter the parent presenter
 */
internal class NextUserRestartLambda(private val presenter: InduceMatchPresenter) {

    /**
     * Invoke the lambda for restarting the next user data.
     */
    operator fun invoke() {
        presenter.view?.releaseVideo()
        presenter.view?.showCountDownMode()
        // The countdown restarts only after the views reset and the end of the matches is
        // reported.
        presenter.startCountDown()
    }
}
