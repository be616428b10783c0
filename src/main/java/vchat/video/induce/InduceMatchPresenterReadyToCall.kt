/*
 * Runs a timed match sequence through the presenter: it shows the match screen, raises progress
 * over twenty 150 ms steps (about three seconds), then uses a roll from 1 to 10 to pick an ending.
 * Every presenter UI call switches to ExecPresenter.mainDispatcher, while the delays stay on the
 * caller's context.
 */
package vchat.video.induce

import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext

internal class InduceMatchPresenterReadyToCall(private val presenter: InduceMatchPresenter) {
    suspend fun execute(scope: CoroutineScope, job: StorageContext) {
        withContext(ExecPresenter.mainDispatcher) {
            presenter.readyToCallShowMatch()
        }
        // This is a uniform roll from 1 to 10 inclusive, drawn before the loop but read only after
        // it.
        val totalTimes = (1..10).random()
        val currentTime = 20
        var indent = 0f
        // Progress rises by 0.05 every 150 ms until it reaches 1
        for (i in 1..currentTime) {
            delay(150L)
            // Each step adds 1/20, so the value reaches about 1.0 on the twentieth step.
            indent += 1f / 20
            withContext(ExecPresenter.mainDispatcher) {
                presenter.readyToCallSetProgress(indent)
            }
        }
        // This is the pause in seconds, 1 or 2, so either ending waits 1000 or 2000 ms.
        val currentTime2 = (1..2).random()
        LogUtil.info("dev_induce", "等待结束 $totalTimes $currentTime2")
        // Rolls of 9 and 10 end in a refusal
        if (totalTimes in 1..8) {
            // onTrackMatch and checkCallInfo run on the caller's context, not the main dispatcher.
            presenter.onTrackMatch()
            withContext(ExecPresenter.mainDispatcher) {
                presenter.readyToCallShowInfo()
            }
            delay(currentTime2 * 1000L)
            withContext(ExecPresenter.mainDispatcher) {
                presenter.readyToCallShowActions()
            }
            presenter.checkCallInfo()
        } else {
            LogUtil.warn("dev_induce", "拒绝")
            withContext(ExecPresenter.mainDispatcher) {
                presenter.readyToCallShowMatchCard()
            }
            delay(currentTime2 * 1000L)
            withContext(ExecPresenter.mainDispatcher) {
                presenter.readyToCallFinish()
            }
        }
    }
}
