/*
 * A centred dialog where the user picks a match filter (female, male or both), sees the price for
 * that choice and starts a match. onViewCreated shows the filter price, applies the starting
 * selection and then wires the click listeners. Each select method first clears all three options
 * and then highlights its own. It also switches between the price panel cl_match and tv_go, and
 * stores the choice in filterSex. Option taps report filterSex through initStatusCallback. The
 * action button picks an analytics event from filterSex, calls startMatchCallback and closes the
 * dialog.
 */
package vchat.contacts.widget.dialog

import android.os.Bundle
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import vchat.common.analytics.Analytics
import vchat.common.mvp.CenterFragmentDialog
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.contacts.R

/**
 * matchPrice is shown only for the both option and filterPrice for female or male; isVip and
 * isHaveTimes matter only when both is selected.
 */
class FilterMatchDialog(
    private var isVip: Boolean,
    private var isHaveTimes: Boolean,
    private var matchPrice: Int,
    private var filterPrice: Int,
    private var filterSex: Int,
    private val initStatusCallback: (Int) -> Unit,
    private val startMatchCallback: () -> Unit
) : CenterFragmentDialog<ForegroundPresenter<ForegroundView>>() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null root, the layout_ attributes on the layout's top element are not applied.
        return inflater.inflate(R.layout.filter_match_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The flag is set only by the no-argument constructor; returning here skips the price, the
        // selection and all listeners.
        if (recreatedWithoutArgs) {
            dismiss()
            return
        }
        // The select method called below overwrites this text, so with filterSex 0 the label ends
        // up showing matchPrice.
        requireView().findViewById<AppCompatTextView>(R.id.price_match)?.text =
            "" + filterPrice
        // filterSex: 0 = both, 1 = male, 2 = female
        when (filterSex) {
            0 -> {
                selectBoth()
            }
            2 -> {
                selectFemale()
            }
            1 -> {
                selectMale()
            }
        }
        // The starting selection does not call initStatusCallback; only taps do.
        initListeners()
    }

    private fun initListeners() {
        requireView().findViewById<ImageView>(R.id.arrow)?.setOnClickListener {
            dismiss()
        }

        requireView().findViewById<AppCompatTextView>(R.id.tv_female)?.setOnClickListener {
            // The select call runs first so the callback gets the new value, for example a tap on
            // male reports 1.
            selectFemale()
            initStatusCallback(filterSex)
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_male)?.setOnClickListener {
            selectMale()
            initStatusCallback(filterSex)
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_both)?.setOnClickListener {
            selectBoth()
            initStatusCallback(filterSex)
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_action)?.setOnClickListener {
            // Female and male (1 or 2) log one event, while both (0) logs the other.
            if (filterSex != 0) {
                Analytics.instance.trackClick("402")
            } else {
                Analytics.instance.trackClick("403")
            }
            // startMatchCallback runs before the dialog is dismissed.
            startMatchCallback()
            dismiss()
        }
    }

    private fun selectFemale() {
        // Clearing first keeps exactly one option highlighted at a time.
        resetSelection()
        requireView().findViewById<AppCompatImageView>(R.id.iv_female)?.isSelected = true
        // When the fragment has no context, the colour change is skipped but the bold text below
        // is still applied.
        context?.let {
            requireView().findViewById<AppCompatTextView>(R.id.tv_female)
                .setTextColor(ContextCompat.getColor(it, R.color.common_color_212121))
        }
        val textPaint: TextPaint = requireView().findViewById<AppCompatTextView>(R.id.tv_female).paint
        textPaint.isFakeBoldText = true
        requireView().findViewById<ConstraintLayout>(R.id.cl_match)?.visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.tv_go).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.price_match).text = "" + filterPrice
        // filterSex is updated last, after the view changes.
        filterSex = 2
    }

    private fun selectMale() {
        resetSelection()
        requireView().findViewById<AppCompatImageView>(R.id.iv_male).isSelected = true
        context?.let {
            requireView().findViewById<AppCompatTextView>(R.id.tv_male)
                .setTextColor(ContextCompat.getColor(it, R.color.common_color_212121))
        }
        val textPaint: TextPaint = requireView().findViewById<AppCompatTextView>(R.id.tv_male).paint
        textPaint.isFakeBoldText = true
        requireView().findViewById<ConstraintLayout>(R.id.cl_match).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.tv_go).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.price_match).text = "" + filterPrice
        filterSex = 1
    }

    private fun selectBoth() {
        resetSelection()
        requireView().findViewById<AppCompatImageView>(R.id.iv_both).isSelected = true
        context?.let {
            requireView().findViewById<AppCompatTextView>(R.id.tv_both)
                .setTextColor(ContextCompat.getColor(it, R.color.common_color_212121))
        }
        val textPaint: TextPaint = requireView().findViewById<AppCompatTextView>(R.id.tv_both).paint
        textPaint.isFakeBoldText = true
        requireView().findViewById<AppCompatTextView>(R.id.price_match)?.text = "" + matchPrice
        // For both, a VIP user or one with remaining times sees tv_go instead of the price panel.
        // Female and male always show the price panel with filterPrice, whatever the VIP state.
        if (isVip || isHaveTimes) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_go).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.cl_match).visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.cl_match).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.tv_go).visibility = View.GONE
        }
        filterSex = 0
    }

    private fun resetSelection() {
        // Only the icon state, text colour and boldness are cleared here; each select method sets
        // the panels and the price itself.
        requireView().findViewById<AppCompatImageView>(R.id.iv_female).isSelected = false
        requireView().findViewById<AppCompatImageView>(R.id.iv_male).isSelected = false
        requireView().findViewById<AppCompatImageView>(R.id.iv_both).isSelected = false

        context?.let {
            requireView().findViewById<AppCompatTextView>(R.id.tv_both)
                .setTextColor(ContextCompat.getColor(it, R.color.common_color_666666))
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_both).paint.isFakeBoldText = false

        context?.let {
            requireView().findViewById<AppCompatTextView>(R.id.tv_female)
                .setTextColor(ContextCompat.getColor(it, R.color.common_color_666666))
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_female).paint.isFakeBoldText = false


        context?.let {
            requireView().findViewById<AppCompatTextView>(R.id.tv_male)
                .setTextColor(ContextCompat.getColor(it, R.color.common_color_666666))
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_male).paint.isFakeBoldText = false

    }

    /**
     * Though declared below the other members, its false initializer runs before the secondary
     * constructor body, so the true set there is kept.
     */
    private var recreatedWithoutArgs = false

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The no-argument constructor lets the framework recreate the dialog. It starts with filterSex
     * 0, both prices 0, and callbacks that do nothing, so such an instance closes itself when shown.
     */
    constructor() : this(false, false, 0, 0, 0, { }, { }) {
        recreatedWithoutArgs = true
    }
}
