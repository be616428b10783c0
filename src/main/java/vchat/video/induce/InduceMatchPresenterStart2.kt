/*
 * Switches any attached view to static mode, then starts the presenter's static phase.
 */
package vchat.video.induce

internal class InduceMatchPresenterStart2(private val presenter: InduceMatchPresenter) {
    fun execute() {
        presenter.view?.showStaticMode()
        presenter.startStatic()
    }
}
