package vchat.common.task

import android.content.Context
import android.util.AttributeSet
import com.kevin.core.utils.DensityUtil

/** The seventh day of the check-in dialog: laid out in a row, with a larger reward picture. */
class TaskBigItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TaskItem(context, attrs, defStyleAttr) {

    init {
        // Lays out as a row, unlike the other days' items.
        orientation = HORIZONTAL
        // 56 dp converted to pixels for this screen, used as both the icon's width and height.
        val size = DensityUtil.dip2px(context, 56f)
        iconView.layoutParams = LayoutParams(size, size)
        dayView.textSize = 14f
        rewardView.textSize = 14f
    }
}
