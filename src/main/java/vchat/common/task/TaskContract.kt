package vchat.common.task

import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

interface TaskContract {
    interface View : ForegroundView {
        /**
         * Called on the main dispatcher with the claimed task's reward.
         */
        fun showResult(taskinfo: TaskCheckContract.TaskInfo)
    }

    abstract class Presenter : ForegroundPresenter<View>() {
        /** Claims the reward of the task the check found; the view gets showResult. */
        abstract fun loadTask()
    }
}
