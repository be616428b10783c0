/*
 * Centered dialog that offers three products, each of which opens RoomPayListDialog for payment.
 * When the view is created, the presenter loads the product list for code 69. showProducts then
 * fills the three MatchDiscountView slots from the first three products and makes each slot call
 * showRoomPayList. Showing the dialog also records a show event. isTouchOutsideCancelable returns
 * false, leaving the close button as the dismiss control defined here.
 */
package vchat.common.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import vchat.common.R
import vchat.common.analytics.Analytics
import vchat.common.entity.ProductInfo
import vchat.common.mvp.CenterFragmentDialog
import vchat.common.pay.ProductContract
import vchat.common.pay.ProductPresenter
import vchat.common.widget.customview.MatchDiscountView

class TopUpMatchTimesDialog : CenterFragmentDialog<ProductPresenter?>(), ProductContract.View {
    override fun createPresenter(): ProductPresenter {
        return ProductPresenter()
    }

    public override fun onCreateView(inflater: LayoutInflater,
                                     container: ViewGroup?,
                                     savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_top_up_match_times, null)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The lookup is nullable, so the close button is wired only if the layout contains
        // iv_close.
        val ivClose: ImageView? = requireView().findViewById(R.id.iv_close)
        if (ivClose != null) {
            ivClose.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dismiss()
                }
            })
        }
        if (presenter != null) {
            //按匹配次数卖
            presenter!!.loadProductList(69)
        }
    }

    public override fun showProduct(info: ProductInfo?) {}
    public override fun showProducts(products: List<ProductInfo>?, count: Long) {
        // At least three products are needed; with null, or two or fewer, the slots stay unbound
        // and unclickable.
        if (products == null || products.size <= 2) {
            return
        }
        val view1: MatchDiscountView? = view?.findViewById(R.id.view_1)
        view1?.setProductInfo(products[0])
        val view2: MatchDiscountView? = view?.findViewById(R.id.view_2)
        view2?.setProductInfo(products[1])
        val view3: MatchDiscountView? = view?.findViewById(R.id.view_3)
        view3?.setProductInfo(products[2])

        // Each click passes the product shown in that slot to the channel dialog.
        view?.findViewById<MatchDiscountView>(R.id.view_1)?.setOnClickListener { showRoomPayList(products[0]) }

        view?.findViewById<MatchDiscountView>(R.id.view_2)?.setOnClickListener { showRoomPayList(products[1]) }

        view?.findViewById<MatchDiscountView>(R.id.view_3)?.setOnClickListener { showRoomPayList(products[2]) }
    }

    public override fun isTouchOutsideCancelable(): Boolean {
        return false
    }

    /**
     * Tracks the show event after the base class has shown the dialog.
     */
    override fun showDialog(fragmentManager: FragmentManager?) {
        super.showDialog(fragmentManager)
        Analytics.instance.trackShow("370")
    }

    /**
     * Opens the channel picker with "69", the same code used to load the products, as its from
     * value, in the host activity's fragment manager; this dialog stays open underneath.
     */
    fun showRoomPayList(info: ProductInfo?) {
        val dialog: RoomPayListDialog = RoomPayListDialog(info, 69.toString())
        dialog.showDialog(activity?.supportFragmentManager)
    }
}
