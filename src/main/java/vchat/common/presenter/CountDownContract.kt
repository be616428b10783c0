package vchat.common.presenter

import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * A one-shot timer a screen starts and is told the end of.
 */
interface CountDownContract {
    /**
     * The view hears only the end of the timer, no ticks.
     */
    interface View : ForegroundView {
        fun onCountDownFinish()
    }
}

abstract class CountDownContractPresenter : ForegroundPresenter<CountDownContract.View>() {
    /** Starts (or restarts) the timer; the view hears onCountDownFinish after seconds. */
    abstract fun startTimer(seconds: Int)
}
