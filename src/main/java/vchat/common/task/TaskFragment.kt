/*
 * Shows a seven-day task dialog that cannot be cancelled, followed by the reward that claiming it
 * yields. show2 stores the TasksInfo in a companion field before showing the dialog. onViewCreated
 * reads that field back to fill the title and seven day slots, so show2 must run first. The OK
 * button asks the presenter to claim the reward. The result returns through showResult, which
 * shows a card chosen by reward type and then closes this dialog.
 */
package vchat.common.task

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.kevin.core.utils.LogUtil
import org.greenrobot.eventbus.EventBus
import vchat.common.R
import vchat.common.manager.MessageDiamondManager
import vchat.common.mvp.BaseFragmentDialog

class TaskFragment : BaseFragmentDialog<vchat.common.task.TaskPresenter>(),
        vchat.common.task.TaskContract.View {


    override fun showResult(taskinfo: vchat.common.task.TaskCheckContract.TaskInfo) {
        if (context != null) {
            when {
                // Reward type 2 shows a chat card labelled with the count, so a rewardCount of 3
                // gives "x3", and refreshes MessageDiamondManager. Both steps are skipped when
                // there is no activity.
                taskinfo.rewardType == 2 -> {
                    activity?.let {
                        vchat.common.widget.dialog.ChatCardDialog(it, "x${taskinfo.rewardCount}").show()
                        MessageDiamondManager.refresh()
                    }
                }
                // Reward type 3 posts GetVideoMatchChanceEvent even without an activity; only the
                // match card needs one.
                taskinfo.rewardType == 3 -> {
                    vchat.common.event.GetVideoMatchChanceEvent().let {
                        EventBus.getDefault().post(it)
                    }
                    activity?.let {
                        vchat.common.widget.dialog.MatchCardDialog(it, "x${taskinfo.rewardCount}").show()
                    }
                }
            }
        }
        // Runs for every reward type, including values not matched above, and also when the
        // fragment has no context.
        dismiss()
    }

    override fun createPresenter(): vchat.common.task.TaskPresenter {
        return vchat.common.task.TaskPresenter()
    }

    companion object {
        /**
         * Shared by every instance and never cleared here, so a dialog shown without show2 reuses
         * the last stored value.
         */
        private var tasksInfo: vchat.common.task.TaskCheckContract.TasksInfo? = null
    }

    fun show2(fragmentManager: FragmentManager, taskInfo: Pair<vchat.common.task.TaskCheckContract.TasksInfo, vchat.common.task.TaskCheckContract.TaskInfo>) {
        tasksInfo = taskInfo.first
        showDialog(fragmentManager)
        // Only the key of the pair's second element is used, as analytics event "500", and it is
        // tracked after showDialog is called.
        vchat.common.analytics.Analytics.instance.trackClickWithParams("500", hashMapOf("key" to taskInfo.second.key))
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.task_dialog, null)

    /**
     * Back presses and outside taps do not close it; only iv_close, a failed slot check or
     * showResult do.
     */
    override fun isDialogCancelable(): Boolean = false


    override fun onDestroyView() {
        super.onDestroyView()
        LogUtil.log("jdoe", "")
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog needs exactly one entry per day slot (day1..day7), otherwise it closes
        tasksInfo?.takeIf { it.tasks.size == 7 }?.let {
            requireView().findViewById<TextView>(R.id.dialog_title).text =
                    it.title

            requireView().findViewById<AppCompatImageView>(R.id.iv_close).setOnClickListener {
                dismiss()
            }
            requireView().findViewById<vchat.common.task.TaskItem>(R.id.day1).setData(it.tasks[0])
            requireView().findViewById<vchat.common.task.TaskItem>(R.id.day2).setData(it.tasks[1])
            requireView().findViewById<vchat.common.task.TaskItem>(R.id.day3).setData(it.tasks[2])
            requireView().findViewById<vchat.common.task.TaskItem>(R.id.day4).setData(it.tasks[3])
            requireView().findViewById<vchat.common.task.TaskItem>(R.id.day5).setData(it.tasks[4])
            requireView().findViewById<vchat.common.task.TaskItem>(R.id.day6).setData(it.tasks[5])
            requireView().findViewById<vchat.common.task.TaskBigItem>(R.id.day7).setData(it.tasks[6])

            requireView().findViewById<TextView>(R.id.btn_ok).setOnClickListener {
                presenter.loadTask()
            }
            LogUtil.log("jdoe", "")
        } ?: dismiss()

    }

}
