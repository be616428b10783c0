/*
 * Dialog promoting a product that buys match times, loaded by id 9019 through ProductPresenter.
 * When the presenter calls showProduct, the dialog fills in the times, a price line and a discount
 * label. In the price line the real price is large and bold, and the original price is struck
 * through. The action button opens RoomPayListDialog with the loaded product. The close icon is
 * made visible after a 2 s delay, and the action area pulses in scale until the view is destroyed.
 */
package vchat.common.widget.dialog

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.kevin.core.utils.DensityUtil

import vchat.common.R
import vchat.common.analytics.Analytics
import vchat.common.entity.ProductInfo
import vchat.common.mvp.CenterFragmentDialog
import vchat.common.pay.ProductContract
import vchat.common.pay.ProductPresenter

class MatchFreeTimesDialog : CenterFragmentDialog<ProductPresenter>(), ProductContract.View {

    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Set by showProduct. It is null until then, and also if the presenter delivers no product.
     */
    private var productInfo: ProductInfo? = null
    private var actionAnimator: ValueAnimator? = null

    override fun createPresenter(): ProductPresenter {
        return ProductPresenter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_match_free_times, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (getCachedView(R.id.iv_close) as? AppCompatImageView)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dismiss()
                }
            })
        }

        (getCachedView(R.id.iv_close) as? AppCompatImageView)?.apply {
            // The close icon is fetched again after 2000 ms. If the view was destroyed in the
            // meantime, the cache is empty and getView is null, so nothing changes.
            postDelayed({
                getCachedView(R.id.iv_close)?.apply {
                    visibility = View.VISIBLE
                }
            }, 2000L)
        }

        (getCachedView(R.id.tv_action) as AppCompatTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Analytics.instance.trackClick("340")
                // productInfo is still null here if showProduct has not run yet.
                val payListDialog = RoomPayListDialog(productInfo, 67.toString())
                payListDialog.showDialog(activity?.getSupportFragmentManager())
            }
        })

        // Scales cl_action between 1.1x and 0.9x. The animator is kept in actionAnimator so
        // onDestroyView can cancel it.
        val scaleAnimator = ValueAnimator.ofFloat(1.1f, 0.9f)
        scaleAnimator.addUpdateListener { animation ->
            animation.duration = 300
            animation.repeatCount = ValueAnimator.INFINITE
            scaleAnimator.repeatMode = ValueAnimator.REVERSE
            if (animation.animatedValue is Float) {
                if (null != getCachedView(R.id.cl_action)) {
                    (getCachedView(R.id.cl_action) as ConstraintLayout).scaleX = animation.animatedValue as Float
                    (getCachedView(R.id.cl_action) as ConstraintLayout).scaleY = animation.animatedValue as Float
                }
            }
        }
        scaleAnimator.start()
        actionAnimator = scaleAnimator

        presenter.loadProduct(9019)

    }

    /**
     * Left empty because this dialog only reacts to the single-product callback.
     */
    override fun showProducts(products: List<ProductInfo>?, limitNum: Long) {

    }

    override fun showProduct(info: ProductInfo?) {
        productInfo = info
        (getCachedView(R.id.tv_nums) as TextView?)?.text = "x${info?.match_times}"

        info?.run {
            (getCachedView(R.id.tv_times_match) as TextView?)?.text = getString(R.string.string_match_times, info.match_times.toString())
            // For example, if real_price prints as 4.99 and origin_price as 9.99, the text is
            // "$4.99/$9.99". The first "/" is at index 5, so "$4.99" gets 16dp bold, and the slash
            // plus the original price get 12dp with a strikethrough.
            val text = "$"  + info.real_price.toString() + "/" + "$" + info.origin_price
            val spannable = SpannableStringBuilder(text)
            val matcher = text.indexOf("/")
            // AbsoluteSizeSpan is given pixels here, so dip2px converts the dp sizes first.
            spannable.setSpan(AbsoluteSizeSpan(DensityUtil.dip2px(context, 16f)), 0, matcher, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StyleSpan(Typeface.BOLD), 0, matcher, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StrikethroughSpan(), matcher, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            spannable.setSpan(AbsoluteSizeSpan(DensityUtil.dip2px(context, 12f)), matcher, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            (getCachedView(R.id.tv_action) as TextView?)?.text = spannable
            (getCachedView(R.id.tv_discount) as TextView?)?.text = "SAVE ${info.display_country_price}"
        }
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
            // Nothing is cached while the fragment has no view. A null result is stored but looked
            // up again on the next call.
            val contentView = getView() ?: return null
            view = contentView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onDestroyView() {
        // The animator is cancelled before super tears down the view. The cache is cleared
        // afterwards so a recreated view never gets children from the old layout.
        actionAnimator?.cancel()
        actionAnimator = null
        super.onDestroyView()
        clearViewCache()
    }
}
