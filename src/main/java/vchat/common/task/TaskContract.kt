package vchat.common.task

import vchat.common.mvp.ForegroundView

interface TaskContract {
    interface View : ForegroundView {
        /**
         * Called on the main dispatcher with the claimed task's reward.
         */
        fun showResult(taskinfo: TaskCheckContract.TaskInfo)
    }
}
