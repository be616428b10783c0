package vchat.common.task

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.kevin.core.imageloader.FaceImageView
import com.kevin.core.utils.DensityUtil
import vchat.common.entity.response.Task

/**
 * One day of the check-in dialog: the day, the reward's picture and its name. Today's day is
 * highlighted; a claimed day shows the reward's claimed picture and name, dimmed.
 */
open class TaskItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Protected so subclasses of this open class can restyle the three child views.
     */
    protected val dayView = TextView(context)
    protected val iconView = FaceImageView(context)
    protected val rewardView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val pad = DensityUtil.dip2px(context, 4f)
        setPadding(pad, pad, pad, pad)
        dayView.textSize = 12f
        dayView.gravity = Gravity.CENTER
        addView(dayView)
        val size = DensityUtil.dip2px(context, 36f)
        addView(iconView, LayoutParams(size, size))
        rewardView.textSize = 12f
        rewardView.gravity = Gravity.CENTER
        addView(rewardView)
    }

    fun setData(task: Task) {
        // Only status 2 counts as claimed; every other status shows the unclaimed picture and name
        // at full opacity.
        val claimed = task.status == STATUS_CLAIMED
        val reward = task.reward
        dayView.text = task.title
        // A claimed day without a claimed icon falls back to the normal icon; a null reward passes
        // null to the loader.
        iconView.loadUrl(if (claimed) reward?.iconChecked ?: reward?.icon else reward?.icon)
        rewardView.text = if (claimed) reward?.titleChecked ?: reward?.title else reward?.title
        // Only todayStatus 1 marks today. Setting isSelected also passes the selected state down
        // to the child views.
        isSelected = task.todayStatus == 1
        // The background is set both ways so that rebinding a view from today to another day
        // clears the highlight.
        setBackgroundColor(if (isSelected) TODAY_COLOR else Color.TRANSPARENT)
        // The alpha is reset to 1 as well, so a view that showed a claimed day is not left dimmed.
        alpha = if (claimed) 0.5f else 1f
    }

    companion object {
        /** status of a task whose reward was claimed. */
        const val STATUS_CLAIMED = 2
        private const val TODAY_COLOR = 0x33FF9800
    }
}
