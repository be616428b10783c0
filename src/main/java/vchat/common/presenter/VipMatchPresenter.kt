/*
 * Turns the VIP match view to its next page every five seconds, on the main dispatcher; startTimer
 * replaces any running loop and detachView stops it.
 */
package vchat.common.presenter

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import vchat.common.mvp.ExecPresenter

class VipMatchPresenter : VipMatchViewContract.Presenter() {

    private var timerJob: Job? = null

    fun startTimer() {
        // Cancels the old loop so two never page at once.
        timerJob?.cancel()
        timerJob = launchExec(false) {
            delay(5000)
            while (true) {
                withContext(ExecPresenter.mainDispatcher) {
                    view.showNextPage()
                }
                delay(5000)
            }
        }
    }

    override fun detachView() {
        super.detachView()
        timerJob?.cancel()
    }

}
