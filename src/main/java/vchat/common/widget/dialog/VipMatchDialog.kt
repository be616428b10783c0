/*
 * Shows a centered dialog with a two-page pager of VipMatchFragment pages, a row of page dots, and
 * either a go button or a subscribe panel depending on the VIP flag it was built with.
 * onViewCreated builds the pages, puts them in a FragmentStatePagerItemAdapter, creates one dot
 * per page from the adapter count, and then adds the page listener that keeps the dots in step
 * with the pager. It then starts a looping scale animation on the subscribe panel and asks the
 * presenter to start its timer. showNextPage, from the view contract, moves the pager forward and
 * wraps from the last page to the first. onDestroyView cancels the animation.
 */
package vchat.common.widget.dialog

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter

import vchat.common.R
import vchat.common.manager.LocalH5Provider
import vchat.common.mvp.CenterFragmentDialog
import vchat.common.presenter.VipMatchPresenter
import vchat.common.presenter.VipMatchViewContract
import vchat.common.util.StringUtil
import vchat.common.widget.main.VipMatchFragment
import vchat.common.widget.rtlviewpager.RtlViewPager

/**
 * vip匹配界面弹窗
 */
class VipMatchDialog() : CenterFragmentDialog<VipMatchPresenter>(), VipMatchViewContract.View {

    private var pagerItemsCreator: FragmentPagerItems.Creator? = null
    private var pagerAdapter: FragmentStatePagerItemAdapter? = null
    private var listener: MatchListener? = null
    /**
     * Stays null when the no-argument constructor is used. In that case onViewCreated changes the
     * visibility of neither the go button nor the subscribe panel.
     */
    private var isVip: Boolean? = null
    private var statObjectAnimator: ValueAnimator? = null

    /**
     * The flag and listener are kept as fields on this instance only and are not put into the
     * fragment arguments.
     */
    constructor(
        isVip: Boolean,
        listener: MatchListener?
    ) : this() {
        this.isVip = isVip
        this.listener = listener
    }

    override fun createPresenter(): VipMatchPresenter {
        return VipMatchPresenter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.vip_match_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.iv_close)?.let {
            it.setOnClickListener {
                dismiss()
            }
        }

        view.findViewById<ConstraintLayout>(R.id.cl_subscribe_vip).let {
            it.setOnClickListener {
                // Opens the VIP center page with a source query string, then closes this dialog.
                LocalH5Provider.getInstance().openVipCenter(context, getString(R.string.vip_center), "?from=23")
                dismiss()
            }
        }

        view.findViewById<TextView>(R.id.tv_title)?.let {
            it.text =
                String.format(getString(R.string.get_hellow_vip), StringUtil.getAppName(context))
        }


        // True shows tv_go and hides the subscribe panel. False does the reverse.
        isVip?.let {
            if (it == true) {
                view.findViewById<AppCompatTextView>(R.id.tv_go).visibility = View.VISIBLE
                view.findViewById<ConstraintLayout>(R.id.cl_subscribe_vip).visibility = View.GONE
            } else {
                view.findViewById<AppCompatTextView>(R.id.tv_go).visibility = View.GONE
                view.findViewById<ConstraintLayout>(R.id.cl_subscribe_vip).visibility = View.VISIBLE
            }
        }
        // Each page is a VipMatchFragment with an empty title and a Bundle whose "tips" and
        // "img_id" keys VipMatchFragment reads by the same names. The order of the add calls is
        // the page order.
        pagerItemsCreator = FragmentPagerItems.with(context)
        pagerItemsCreator?.let {
            Bundle().run {
                putString("tips", getString(R.string.date_for_free_with_random))
                putInt("img_id", R.mipmap.ic_vip_video_match)
                it.add(
                    "",
                    VipMatchFragment::class.java, this
                )
            }
            Bundle().run {
                putString("tips", getString(R.string.check_video_date_history_and))
                putInt("img_id", R.mipmap.ic_vip_match_message)
                it.add(
                    "",
                    VipMatchFragment::class.java, this
                )
            }
        }
        // The adapter must be assigned before initDots runs, because initDots reads its page
        // count.
        pagerAdapter = FragmentStatePagerItemAdapter(
            childFragmentManager,
            pagerItemsCreator?.create()
        )
        view.findViewById<RtlViewPager>(R.id.view_pager)?.let {
            it.adapter = pagerAdapter
        }

        // Both helpers call requireView, so they must run here, after the view exists. The dots
        // are built before the listener that recolours them is attached.
        initDots()
        setupListeners()

        // Animates a value from 1 down to 0.8 and applies it as the X and Y scale of the subscribe
        // panel. The instance is stored in the field so that onDestroyView can cancel it.
        val statObjectAnimator = ObjectAnimator.ofFloat(1f, 0.8f)
        statObjectAnimator.addUpdateListener {

            it.duration = 300
            it.repeatCount = ObjectAnimator.INFINITE
            statObjectAnimator.repeatMode = ObjectAnimator.REVERSE

            if (it.animatedValue !is Float) {
                return@addUpdateListener
            }

            val scale = it.animatedValue as Float
            view.findViewById<ConstraintLayout>(R.id.cl_subscribe_vip)?.let { text ->
                text.scaleX = scale
                text.scaleY = scale
            }
        }
        statObjectAnimator.start()
        this.statObjectAnimator = statObjectAnimator

        // The timer starts last, after the pager has its adapter, because showNextPage reads the
        // pager and the adapter.
        presenter.startTimer()

    }

    override fun onDestroyView() {
        // The animator is cancelled before super so that its update listener stops touching the
        // views of the destroyed layout.
        statObjectAnimator?.cancel()
        statObjectAnimator = null
        super.onDestroyView()
    }

    /**
     * With two pages, this adds two dots of 16 by 10 pixels, each with 2-pixel side margins, and
     * marks the first as selected. With fewer than two pages, no dots are added.
     */
    private fun initDots() {
        if (pagerAdapter == null) {
            return
        }
        val size = pagerAdapter!!.count
        if (size < 2) {
            return
        }
        val llDot = requireView().findViewById<LinearLayout>(R.id.ll_dot)
        for (i in 0 until size) {
            val ivDot = context?.let { AppCompatImageView(it) }
            ivDot?.setImageResource(R.drawable.room_dot_unselected)
            val layoutParams = LinearLayout.LayoutParams(16, 10)
            layoutParams.leftMargin = 2
            layoutParams.rightMargin = 2
            llDot.addView(ivDot, layoutParams)
        }
        val ivDot0 = llDot.getChildAt(0) as AppCompatImageView
        ivDot0.setImageResource(R.drawable.room_dot_selected)
    }

    private fun setupListeners() {
        val vpPhoto = requireView().findViewById(R.id.view_pager) as RtlViewPager
        vpPhoto.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Marks the dot at the selected position as selected and all other dots as unselected.
            // The early return matches initDots, which adds no dots when there are fewer than two
            // pages.
            override fun onPageSelected(position: Int) {
                val llDot = requireView().findViewById<LinearLayout>(R.id.ll_dot)
                if (llDot.childCount < 2) {
                    return
                }
                for (i in 0 until llDot.childCount) {
                    if (i == position) {
                        (llDot.getChildAt(i) as AppCompatImageView).setImageResource(R.drawable.room_dot_selected)
                    } else {
                        (llDot.getChildAt(i) as AppCompatImageView).setImageResource(R.drawable.room_dot_unselected)
                    }
                }
            }
        })
        // Notifies the listener, if one was given, and then dismisses the dialog.
        requireView().findViewById<AppCompatTextView>(R.id.tv_go).setOnClickListener {
            listener?.onGoClick()
            this.dismiss()
        }
    }

    override fun showNextPage() {
        val vpPhoto = requireView().findViewById(R.id.view_pager) as RtlViewPager
        vpPhoto.currentItem = nextPageIndex
    }

    // 下一页的下标，到最后一页后回到第一页
    private val nextPageIndex: Int
        /**
         * Example with two pages: when the current item is 0, the next index is 1. When the
         * current item is 1, 2 is not less than 2, so the index is 0. With no adapter, the result
         * is 0.
         */
        private get() {
            var nextPageIndex = 0
            if (pagerAdapter != null) {
                val pageCount = pagerAdapter!!.count
                val vpPhoto = requireView().findViewById<View>(R.id.view_pager) as RtlViewPager
                val nextCurrentPageIndex = vpPhoto.currentItem + 1
                nextPageIndex = if (nextCurrentPageIndex < pageCount) nextCurrentPageIndex else 0
            }
            return nextPageIndex
        }


    /**
     * Callback that the go button triggers before the dialog dismisses itself.
     */
    interface MatchListener {
        fun onGoClick()
    }


}
