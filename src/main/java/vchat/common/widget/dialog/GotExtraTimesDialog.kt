/*
 * Dialog announcing extra match times, with a title chosen by isAfterHours. One title uses the
 * extra-times string. The other also shows the half countdown from VideoMatchManager's match
 * config, formatted as a duration. The action button logs one of two click events depending on
 * that flag and dismisses; the close icon only dismisses. Views come from an id cache that is
 * cleared in onDestroyView.
 */
package vchat.common.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.kevin.core.utils.DateUtil

import vchat.common.R
import vchat.common.analytics.Analytics
import vchat.common.mvp.CenterFragmentDialog
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.video.VideoMatchManager

/**
 * 恭喜获得额外的次数
 */
class GotExtraTimesDialog : CenterFragmentDialog<ForegroundPresenter<ForegroundView>>() {


    /**
     * Maps view ids to found children; filled lazily by getCachedView.
     */
    private var viewCache: HashMap<Int, View?>? = null

    private var extraTimes: Int = 0

    private var isAfterHours: Boolean = false

    private var onActionCallback: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_got_extra_times, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (getCachedView(R.id.iv_close) as AppCompatImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        val matchConfig = VideoMatchManager.getInstance().matchConfig
        // This is null when no match config is loaded, and the formatted duration passed to the
        // string is then null as well.
        val countDown = matchConfig?.halfCountDown
        if (isAfterHours) {
            (getCachedView(R.id.tv_title) as AppCompatTextView).text = getString(R.string.string_extra_times, extraTimes.toString())
        } else {
            (getCachedView(R.id.tv_title) as AppCompatTextView).text = getString(R.string.string_after_hours_you_have, countDown?.let { DateUtil.formatDuration(it.toLong()) }, extraTimes.toString())
        }
        (getCachedView(R.id.action) as TextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onActionCallback
                // The tracked event depends on isAfterHours, matching the title branch chosen
                // above.
                if (isAfterHours) Analytics.instance.trackClick("1031") else Analytics.instance.trackClick("1032")
                dismiss()
            }
        })
    }

    override fun shouldUseFullScreen(): Boolean {
        return false
    }

    fun clearViewCache() {
        viewCache?.clear()
    }


    fun getCachedView(@IdRes id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            // Nothing is cached when the fragment has no view. A null lookup result is stored but
            // treated as a miss on the next call.
            val contentView = getView() ?: return null
            view = contentView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
