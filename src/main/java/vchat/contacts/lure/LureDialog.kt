package vchat.contacts.lure

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.kevin.core.imageloader.FaceImageView
import vchat.common.entity.LureCoverUsers
import vchat.common.entity.LureInfo
import vchat.common.entity.ProductInfo
import vchat.common.lure.LureManager
import vchat.common.manager.PublicManager
import vchat.common.mvp.CenterFragmentDialog
import vchat.common.widget.dialog.GetFreeVipDialog
import vchat.contacts.R

/**
 * The time-limited offer: the offer's cover users three at a time ("Next" shows the next three),
 * and a button that buys the offer's product. After the purchase the offer's online users are
 * offered a greeting (LureManager). Closing it may switch to the lucky wheel or show an ad.
 */
class LureDialog() : CenterFragmentDialog<LureDialogContract.Presenter>(), LureDialogContract.View {

    /**
     * Set only through the constructor and not kept in the arguments, so a dialog the system
     * recreates has none.
     */
    private var lureInfo: LureInfo? = null

    constructor(info: LureInfo?) : this() {
        lureInfo = info
    }

    /**
     * Gets the offer as the constructor set it, or null for a recreated dialog.
     */
    override fun createPresenter(): LureDialogContract.Presenter = LureDialogPresenter(lureInfo)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.contacts_lure_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A dialog restored without its offer has nothing to show.
        if (lureInfo == null) {
            dismissAllowingStateLoss()
            return
        }
        view.findViewById<View>(R.id.lure_next).setOnClickListener { presenter?.refresh() }
        // The wheel is asked for before closing, while the dialog still has its activity to show
        // it on.
        view.findViewById<View>(R.id.lure_close).setOnClickListener {
            presenter?.switchToWheel()
            presenter?.close()
        }
        presenter?.start()
    }

    override fun showCoverUsers(users: List<LureCoverUsers>) {
        // A result that arrives after the view is gone is dropped.
        val covers = view?.findViewById<LinearLayout>(R.id.lure_covers) ?: return
        view?.findViewById<View>(R.id.lure_no_data)?.visibility = View.GONE
        // Each page replaces the cells of the one before.
        covers.removeAllViews()
        users.forEach { user ->
            val cell = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val image = FaceImageView(context)
            // The cover's local copy shows at once; otherwise the avatar is fetched.
            image.load(user.nativeFile?.takeIf { it.exists() }?.path ?: user.avatarUrl)
            // Zero height with weight 1: the image takes what the name leaves, and every cell gets
            // an equal share of the row.
            cell.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            cell.addView(TextView(context).apply { text = user.nickname })
            covers.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
    }

    override fun showNoData() {
        view?.findViewById<View>(R.id.lure_no_data)?.visibility = View.VISIBLE
    }

    override fun showProduct(product: ProductInfo?) {
        val buy = view?.findViewById<TextView>(R.id.lure_buy) ?: return
        val info = lureInfo
        // Without a product or an offer the buy button stays hidden.
        if (product == null || info == null) {
            buy.visibility = View.GONE
            return
        }
        buy.visibility = View.VISIBLE
        buy.text = getString(R.string.home_lure_buy, product.display_country_price)
        buy.setOnClickListener {
            // Once paid, the offer's online users are offered a greeting.
            LureManager.getInstance().setPendingInfo(info)
            // The pending offer is set before the payment opens, so it is in place whenever the
            // payment finishes.
            LureManager.getInstance().showRoomPayDialog(parentFragmentManager, info, false, null)
        }
    }

    override fun showWheel() {
        val manager = activity?.supportFragmentManager ?: return
        // Shown on the activity's manager, so it can stay up after this dialog is dismissed.
        GetFreeVipDialog("113", null).showDialog(manager)
    }

    override fun onClose() {
        dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every teardown, including the early dismiss of a recreated dialog.
        PublicManager.instance.setActive(false)
    }
}
