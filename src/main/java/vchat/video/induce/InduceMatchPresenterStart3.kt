/*
 * Switches any attached view to countdown mode, then starts the presenter's countdown.
 */
package vchat.video.induce

internal class InduceMatchPresenterStart3(private val presenter: InduceMatchPresenter) {
    fun execute() {
        presenter.view?.showCountDownMode()
        presenter.startCountDown()
    }
}
