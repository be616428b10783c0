/*
 * Counts whole seconds in a coroutine and calls the view's finish callback once the count reaches
 * the requested total.
 */
package vchat.common.presenter

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import vchat.common.mvp.ExecPresenter

class CountDownPresenter: CountDownContractPresenter() {
    private var timerJob: Job? = null
    // seconds counted since the timer was started
    private var elapsedSeconds = 0

    override fun startTimer(seconds: Int) {
        timerJob?.cancel()
        timerJob = launchExec(false) {
            delay(1000)
            while (true) {
                // startTimer never resets elapsedSeconds; only onDestroy does, so a restarted
                // timer continues the earlier count.
                ++elapsedSeconds
                if (elapsedSeconds >= seconds) {
                    withContext(ExecPresenter.mainDispatcher) {
                        view.onCountDownFinish()
                    }
                    // Cancelling its own job makes the next delay throw, which ends the loop.
                    timerJob?.cancel()
                }
                delay(1000)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timerJob?.cancel()
        elapsedSeconds = 0
    }
}
