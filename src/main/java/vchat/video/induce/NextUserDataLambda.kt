package vchat.video.induce

/**
 * The lambda for showing the next user in the data.
 *
 * @param data the match data
 * @param presenter the parent presenter
 */
internal class NextUserDataLambda(private val data: InduceMatchPresenter.Data, private val presenter: InduceMatchPresenter) {

    /**
     * Invoke the lambda for showing the next user in the data.
     */
    operator fun invoke() {
        // The list must be non-null and currentIndex in range, or this throws.
        val match = data.list!![data.currentIndex]
        // Clears running and sets pending before the views reset for the new match.
        presenter.running = false
        presenter.callPending = true
        presenter.view?.releaseVideo()
        presenter.view?.showBecomeVipMode(match)
    }
}
