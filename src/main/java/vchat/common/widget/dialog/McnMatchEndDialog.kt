/*
 * Shows a centered, non-fullscreen dialog when a match ends. It marks the match valid or invalid
 * with an icon, text color and status string, then, if match info was passed in, shows the
 * partner's level, avatar and nickname, the elapsed duration and an optional cost. The cost flag,
 * cost, match count and duration are read once from the VideoMatchManager singleton in the init
 * block, so they reflect that manager's state when the dialog is constructed, not when it is
 * shown. Constructing the dialog also records an analytics show event, before any view exists.
 */
package vchat.common.widget.dialog

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.kevin.core.imageloader.FaceImageView
import vchat.common.R
import vchat.common.analytics.Analytics
import vchat.common.entity.matchvideo.MatchInfo
import vchat.common.manager.LocalH5Provider
import vchat.common.mvp.CenterFragmentDialog
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.util.TimeUtil
import vchat.common.video.VideoMatchManager
import vchat.common.widget.main.MyLevelView

/**
 * Both constructor arguments default to null. A null isValidMatch is treated the same as an
 * invalid match.
 */
class McnMatchEndDialog(
    matchInfo: MatchInfo? = null,
    isValidMatch: Boolean? = null
) : CenterFragmentDialog<ForegroundPresenter<ForegroundView>>() {
    /**
     * Set from the manager's MCN flag. It decides whether the cost line becomes visible.
     */
    private val showCost: Boolean
    private val cost: Int
    /**
     * Used only in init to pick which analytics show event is recorded.
     */
    private val matchCount: Int
    /**
     * Comes from getLastSyncTime and is passed to TimeUtil.formatDuration for the time line.
     */
    private val duration: Long

    private val matchInfo: MatchInfo?
    private val isValid: Boolean
    override fun shouldUseFullScreen(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating with a null parent means no parent layout params are applied to the root view.
        return inflater.inflate(R.layout.mcn_match_end_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val faceImageView = view.findViewById<FaceImageView>(R.id.face_image_view)
        val name = view.findViewById<AppCompatTextView>(R.id.name)
        val time = view.findViewById<AppCompatTextView>(R.id.time)
        val costValue = view.findViewById<AppCompatTextView>(R.id.cost_value)
        val levelView = view.findViewById<MyLevelView>(R.id.my_level_view)

        val toViewMore = view.findViewById<AppCompatTextView>(R.id.to_view_more)

        (if (toViewMore == null) null else toViewMore!!.paint)?.setFlags(Paint.UNDERLINE_TEXT_FLAG)

        (if (toViewMore == null) null else toViewMore!!.paint)?.setAntiAlias(true)

        toViewMore?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                LocalH5Provider.getInstance().openCoinPage(context, "", "0")
            }
        })

        view.findViewById<View>(R.id.iv_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@McnMatchEndDialog.dismiss()
            }
        })


        // Both branches change only the status icon, color and text. If the context is null, the
        // icon and color are skipped but the status text is still set.
        if (isValid) {
            val ctx = context
            if (ctx != null) {
                val drawable =
                    ContextCompat.getDrawable(ctx, R.mipmap.ic_match_smile)
                val drawableStatus = view.findViewById<AppCompatTextView>(R.id.tv_status)
                drawableStatus?.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

                val colorStateList = ContextCompat.getColor(ctx, R.color.common_color_00D471)
                val colorStatus = view.findViewById<AppCompatTextView>(R.id.tv_status)
                colorStatus?.setTextColor(colorStateList)
            }

            val validTextStatus = view.findViewById<AppCompatTextView>(R.id.tv_status)
            validTextStatus?.setText(getString(R.string.valid_match_string))

        } else {
            val ctx = context
            if (ctx != null) {
                val drawable = ContextCompat.getDrawable(ctx, R.mipmap.ic_match_cry)
                val drawableStatus = view.findViewById<AppCompatTextView>(R.id.tv_status)
                drawableStatus?.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

                val colorStateList = ContextCompat.getColor(ctx, R.color.common_color_cccccc)
                val colorStatus = view.findViewById<AppCompatTextView>(R.id.tv_status)
                colorStatus?.setTextColor(colorStateList)
            }

            val nonValidTextStatus = view.findViewById<AppCompatTextView>(R.id.tv_status)
            nonValidTextStatus?.setText(getString(R.string.unvalid_match_string))
        }

        // With no match info, only the status row is filled. Avatar, name, level, time and cost
        // keep their layout defaults.
        if (matchInfo == null) {
            return
        }
        val userBase = matchInfo.userBase
        levelView?.setMeLevel(userBase.level)
        faceImageView?.reset()
        faceImageView?.loadImage(userBase.avatar)
        name?.setText(userBase.nickname)
        //当前匹配时长
        time?.setText(getString(R.string.duration_time, TimeUtil.formatDuration(duration)))

        // When the MCN flag is off, the cost view is left with whatever visibility the layout
        // gives it.
        if (showCost) {
            costValue?.setVisibility(View.VISIBLE)
            costValue?.setText(getString(R.string.cost_value, "" + cost.toString()))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The init block runs after the property declarations above, and Kotlin requires it to assign
     * every val that has no initializer.
     */
    init {
        val videoMatchManager = VideoMatchManager.getInstance()
        showCost = videoMatchManager.isMcnFlag()
        val videoMatchManager1 = VideoMatchManager.getInstance()
        cost = videoMatchManager1.getMcnChargeTotal()
        val videoMatchManager2 = VideoMatchManager.getInstance()
        matchCount = videoMatchManager2.getVideoDateCount()
        val videoMatchManager3 = VideoMatchManager.getInstance()
        duration = videoMatchManager3.getLastSyncTime()
        this.matchInfo = matchInfo
        // A null argument becomes false, so isValid is never null.
        this.isValid = if (isValidMatch == null) false else isValidMatch

        // A count of 0 or 1 records show event "135". A count of 2 or more, e.g. 3, records "134".
        if (matchCount <= 1) {
            Analytics.instance.trackShow("135")
        } else {
            Analytics.instance.trackShow("134")
        }
    }
}
