/*
 * Fetches the task info in a launched exec block, tracks analytics event "501" with its key, then
 * passes it to the view's showResult on the main dispatcher.
 */
package vchat.common.task

import kotlinx.coroutines.withContext
import vchat.common.analytics.Analytics
import vchat.common.mvp.ExecPresenter

class TaskPresenter : TaskContract.Presenter() {
    override fun loadTask() {
        launchExec {
            val info = TaskCheckContract.getTaskInfo()
            Analytics.instance.trackClickWithParams("501", hashMapOf("key" to info.key))
            withContext(ExecPresenter.mainDispatcher) {
                view?.showResult(info)
            }
        }
    }
}
