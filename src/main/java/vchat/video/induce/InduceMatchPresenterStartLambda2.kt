/*
 * Tells the view, if present, that the countdown started, then invokes the presenter's countdown
 * start.
 */
package vchat.video.induce

internal class InduceMatchPresenterStartLambda2(private val presenter: InduceMatchPresenter) {
    fun execute() {
        presenter.view?.onStartCountDown()
        presenter.invokeStartCountDown()
    }
}
