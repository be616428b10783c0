/*
 * Runs the task check in a launched exec block and hands any non-null result to the view's
 * showTaskDialog on the main dispatcher.
 */
package vchat.common.task

import kotlinx.coroutines.withContext
import vchat.common.mvp.ExecPresenter

class TaskCheckPresenter : TaskCheckContract.Presenter() {
    override fun checkTask() {
        launchExec(false, checkListener()) {
            TaskCheckContract.getCheckResult()?.let {
                withContext(ExecPresenter.mainDispatcher) {
                    view?.showTaskDialog(it)
                }
            }

        }
    }
}
