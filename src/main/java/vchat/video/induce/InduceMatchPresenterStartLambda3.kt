/*
 * Notifies a non-null view of static start, then invokes the presenter's static start.
 */
package vchat.video.induce

internal class InduceMatchPresenterStartLambda3(private val presenter: InduceMatchPresenter) {
    fun execute() {
        presenter.view?.onStartStatic()
        presenter.invokeStartStatic()
    }
}
