/*
 * Tells any attached view that static started, then invokes the presenter's static start.
 */
package vchat.video.induce

internal class InduceMatchPresenterStartLambda1(private val presenter: InduceMatchPresenter) {
    fun execute() {
        presenter.view?.onStartStatic()
        presenter.invokeStartStatic()
    }
}
