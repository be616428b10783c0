/*
 * Shows a bottom dialog offering up to two diamond products to buy. Once the view exists, it wires
 * the arrow to dismiss and asks RechargeDiamondsDialogPresenter for a product list. The presenter
 * answers through showProducts, which fills the title and two product cards and makes each card
 * open a RoomPayListDialog for its product. Every view lookup goes through findCachedView, whose
 * id-to-view map is filled lazily and emptied in onDestroyView.
 */
package vchat.video.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.constraintlayout.widget.Group

import vchat.common.entity.ProductInfo
import vchat.common.manager.VipManager
import vchat.common.mvp.BottomFragmentDialog
import vchat.common.presenter.RechargeDiamondsDialogContract
import vchat.common.presenter.RechargeDiamondsDialogPresenter
import vchat.common.widget.dialog.RoomPayListDialog
import vchat.video.R

class FaceVideo2QuickChargeDialog: BottomFragmentDialog<RechargeDiamondsDialogPresenter>(), RechargeDiamondsDialogContract.View {

    override fun closeDialog() {

    }

    override fun createPresenter() = RechargeDiamondsDialogPresenter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.face_video_2_quick_charge_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a context the dialog closes at once, before the arrow is wired or products are
        // requested.
        if (context == null) {
            dismiss()
            return
        }

        findCachedView<ImageView>(R.id.arrow)!!.setOnClickListener {
            dismiss()
        }
        // The list comes back later through showProducts, not as a return value.
        presenter.loadProductsList(116)
    }

    /**
     * Prices go through Double.toString, so 4.99 becomes "4.99" and 5.0 becomes "5.0" before being
     * put into the cost string.
     */
    private val priceFormatter: (Double) -> String = { price -> price.toString() }

    override fun showProducts(b: List<ProductInfo>?, count: Long) {
        // A null list leaves every view as the layout set it; the product group is made visible
        // only here.
        if(b!=null){
            findCachedView<Group>(R.id.group)!!.visibility = View.VISIBLE
            findCachedView<TextView>(R.id.title)!!.text = getString(R.string.face_video2_quick_charge_title, count)

            findCachedView<TextView>(R.id.product_1_diamond)!!.text = "${b!![0].diamond}"
            findCachedView<TextView>(R.id.product_1_cost)!!.text =
                    getString(R.string.face_video2_quick_charge_cost,priceFormatter(b!![0].real_price))

            // With one product the second card is hidden; from the third product on, items are
            // never shown.
            if(b.size<2){
                findCachedView<FrameLayout>(R.id.product_2)!!.visibility = View.GONE
            }else {
                findCachedView<TextView>(R.id.product_2_diamond)!!.text = "${b!![1].diamond}"
                findCachedView<TextView>(R.id.product_2_cost)!!.text =
                        getString(R.string.face_video2_quick_charge_cost,priceFormatter(b!![1].real_price))
            }
            // Each tap builds a new RoomPayListDialog for the captured list's item and shows it
            // with this dialog's child fragment manager.
            findCachedView<FrameLayout>(R.id.product_1)!!.setOnClickListener {
                b?.let {
                    RoomPayListDialog(b[0],"39").showDialog(childFragmentManager)
                }
            }
            // This listener is set even when the second card was hidden; a GONE view takes no
            // clicks.
            findCachedView<FrameLayout>(R.id.product_2)!!.setOnClickListener {
                b?.let {
                    RoomPayListDialog(b[1],"39").showDialog(childFragmentManager)
                }
            }
        }
    }

    override fun onVipInfoLoaded(vipInfo: VipManager.VipInfo?) {}

    private var viewCache: HashMap<Int, View?>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    // Looks a view up once by id and keeps it for later calls.
    fun <T : View> findCachedView(@IdRes id: Int): T? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var v = viewCache!![id]
        // A missing entry and an id whose lookup found nothing both read as null here, so such ids
        // are searched again on each call.
        if (v == null) {
            // With no fragment view, either before onCreateView or after onDestroyView, the method
            // returns null and caches nothing.
            view ?: return null

            v = view!!.findViewById<View>(id)
            viewCache!![id] = v
        }

        @Suppress("UNCHECKED_CAST")
        return v as T?
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
