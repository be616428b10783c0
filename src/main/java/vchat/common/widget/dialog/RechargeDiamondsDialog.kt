/*
 * Shows a bottom sheet listing at most four diamond products in a two-column grid, with the user's
 * diamond balance in the title. The companion show call puts the origin code into the arguments
 * and attaches the listener; onCreate reads the code back. onViewCreated wires up the list and
 * then asks the presenter for the VIP info and the product list for that origin, which arrive
 * through onVipInfoLoaded and showProducts. Tapping a product dismisses the sheet and hands that
 * product to rechargeListener.
 */
package vchat.common.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.kevin.core.app.KlCore
import vchat.common.R
import vchat.common.entity.ProductInfo
import vchat.common.manager.VipManager
import vchat.common.mvp.BottomFragmentDialog
import vchat.common.presenter.RechargeDiamondsDialogContract
import vchat.common.presenter.RechargeDiamondsDialogPresenter

class RechargeDiamondsDialog :
    BottomFragmentDialog<RechargeDiamondsDialogPresenter>(), RechargeDiamondsDialogContract.View {

    private var from = 0
    private var diamonds: Long = 0
    private val adapter = Adapter()
    /**
     * Called with the chosen product after the sheet is dismissed. If it is null, a tap only
     * closes the sheet.
     */
    var rechargeListener: IRecharge? = null

    companion object {

        /**
         * Only the origin code goes into the bundle. The listener is set directly on the new
         * instance before showDialog.
         */
        fun show(
            fm: FragmentManager,
            from: Int,
            diamonds: Long,
            listener: IRecharge
        ) {
            val dialog = RechargeDiamondsDialog()
            dialog.rechargeListener = listener
            val bundle = Bundle()
            bundle.putInt("from", from)
            dialog.arguments = bundle
            dialog.showDialog(fm)
        }

    }

    override fun createPresenter(): RechargeDiamondsDialogPresenter {
        return RechargeDiamondsDialogPresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // getInt returns 0 when the key is absent, which matches the field's default.
            from = getInt("from")
        }
    }

    @Suppress("OverridingDeprecatedMember")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.video_live_diamond_recharge_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Two columns, so the maximum of four products fills two rows.
        val layoutManager = GridLayoutManager(context, 2)
        view.findViewById<RecyclerView>(R.id.recycler_view).run {
            this.layoutManager = layoutManager
            adapter = this@RechargeDiamondsDialog.adapter
        }

        view.findViewById<ImageView>(R.id.arrow).setOnClickListener {
            dismiss()
        }

        // Both requests are made only after the adapter is attached, so their callbacks have a
        // list to fill.
        presenter.fetchVipInfo()
        presenter.loadProductsList(from)
        // The product is read from adapter.data at the tapped position after dismiss, and is then
        // passed to the listener.
        adapter.setOnItemClickListener { _, _, position ->
            adapter.resetSelection(position)
            adapter.notifyDataSetChanged()
            dismiss()
            adapter.data[position].run {
                rechargeListener?.onProductSelected(this)
            }
        }
    }

    override fun showProducts(products: List<ProductInfo>?, diamond: Long) {
        products?.let {
            // The list is capped at four items. Six products show the first four, three show all
            // three, and a null list leaves the adapter unchanged.
            val endIndex = if (products.size > 4) 4 else products.size
            adapter.setNewData(products.subList(0, endIndex))
        }

    }

    override fun onVipInfoLoaded(vipInfo: VipManager.VipInfo?) {
        vipInfo?.let {
            // The balance is formatted into the title through the my_diamonds string. If the view
            // is already gone, only the field is updated.
            diamonds = vipInfo.balance
            view?.findViewById<TextView>(R.id.title)?.text =
                String.format(KlCore.getApplicationContext().getString(R.string.my_diamonds), diamonds)
        }
    }

    /**
     * Lets the presenter close the sheet through the contract.
     */
    override fun closeDialog() {
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class Adapter : BaseQuickAdapter<ProductInfo, BaseViewHolder>(R.layout.video_live_show_diamond_item) {
        override fun convert(helper: BaseViewHolder, item: ProductInfo) {
            val tvDiamond = helper.getView<TextView>(R.id.tv_diamond)
            val tvPrice = helper.getView<TextView>(R.id.price)
            val contentLayout = helper.getView<ConstraintLayout>(R.id.content_layout)
            tvDiamond.text = item.diamond.toString()
            // toInt truncates the price, so a real_price of 4.99 is shown as "$ 4".
            tvPrice.text = "$ " + item.real_price.toInt().toString()
        }

        fun resetSelection(selectIndex: Int) {
        }
    }

    /**
     * Implemented by the caller of show to receive the product the user taps.
     */
    interface IRecharge {
        fun onProductSelected(productInfo: ProductInfo)
    }

}
