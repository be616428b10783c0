package vchat.common.task

import androidx.annotation.WorkerThread
import com.google.gson.annotations.SerializedName
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.LogUtil
import vchat.common.entity.response.Task
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.mvp.LocaleException

/**
 * The daily check-in: the server keeps a seven-day list of tasks, one a day; the task of today may
 * be claimed once, and its reward is then credited by the server.
 */
interface TaskCheckContract {

    /** A task and the reward it gives (type 1 diamonds, 2 chat cards, 3 match cards). */
    data class TaskInfo(
        @SerializedName("key")
        val key: String,
        @SerializedName("reward_type")
        val rewardType: Int,
        @SerializedName("reward_count")
        val rewardCount: Int
    )

    /** The check-in list: a title and the tasks of its seven days in order. */
    data class TasksInfo(
        @SerializedName("title")
        val title: String?,
        @SerializedName("tasks")
        val tasks: List<Task>
    )

    interface View : ForegroundView {
        /** Today's task may be claimed: first the whole list, second today's task. */
        fun showTaskDialog(taskInfo: Pair<TasksInfo, TaskInfo>)
    }

    abstract class Presenter : ForegroundPresenter<View>() {
        abstract fun checkTask()

        /** The check runs unasked, so a failure is only logged: no dialog and no toast. */
        protected fun checkListener(): ExecPresenter.CoroutineScopeExcetionListener {
            return object : ExecPresenter.CoroutineScopeExcetionListener {
                override fun onException(source: Exception, error: LocaleException) {
                    // The message carries error.code, and source keeps the stack trace.
                    LogUtil.e("task_check", "[check " + error.code + "]", source)
                }
            }
        }
    }

    /**
     * checkedTask is one value per process, shared by every presenter.
     */
    companion object {
        /** status of a task that is done and may be claimed; 2 once claimed. */
        const val STATUS_FINISHED = 1

        /** The task the last check found claimable; getTaskInfo claims it. */
        @Volatile
        private var checkedTask: TaskInfo? = null

        /** Today's task with the list, or null when there is nothing to claim today. */
        @WorkerThread
        @JvmStatic
        fun getCheckResult(): Pair<TasksInfo, TaskInfo>? {
            val list = RestClient.builder()
                    .url("/xchat/task/taskApi/GetCheckInTasks")
                    .build(TasksInfo::class.java)
                    .execute()
            val today = list.tasks.firstOrNull { it.todayStatus == 1 && it.status == STATUS_FINISHED }
            // Returning here leaves checkedTask as an earlier check set it.
            val key = today?.key ?: return null
            // A task without a reward gives type 0 and count 0.
            val info = TaskInfo(key, today.reward?.type ?: 0, today.reward?.value ?: 0)
            // Stored before returning, so getTaskInfo claims the same task the dialog was shown
            // for.
            checkedTask = info
            return Pair(list, info)
        }

        /** Claims the task the last check found and returns what the server credited. */
        @WorkerThread
        @JvmStatic
        fun getTaskInfo(): TaskInfo {
            // Claiming without a successful check throws. So does claiming twice, since the task
            // is cleared after its claim.
            val task = checkedTask ?: throw LocaleException(-1, "no task to claim")
            val info = RestClient.builder()
                    .url("/xchat/task/taskApi/ClaimTaskReward")
                    .params("key", task.key)
                    .build(TaskInfo::class.java)
                    .execute()
            // Cleared only once the request returns. If it throws, the task stays stored and can
            // be claimed again.
            checkedTask = null
            return info
        }
    }
}
