/*
 * Bottom-sheet dialog that lists the payment channels for one product and starts payment through
 * the chosen channel. Once the view exists it asks RoomPayListPresenter for channels by the
 * current user's nation and the product id. showPayChannels stores the list, fills the adapter and
 * lets row taps move checkedPosition. Pressing pay either creates an order through the presenter,
 * which continues in onCodaOrderCreated with reporting and billing through the extra PayPresenter,
 * or opens a local H5 pay page and closes. notifyCancel is cleared on the H5 path and on consume
 * success, and it decides whether dismissal calls onCancel.
 */
package vchat.common.widget.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.kevin.core.app.KlCore
import com.kevin.core.http.utils.ToastUtil
import com.kevin.core.imageloader.FaceImageView
import com.kevin.core.utils.GsonUtil
import com.kevin.core.utils.LogUtil
import vchat.common.R
import vchat.common.analytics.Analytics
import vchat.common.entity.CodaOrderBean
import vchat.common.entity.PayChannelBean
import vchat.common.entity.ProductInfo
import vchat.common.manager.LocalH5Provider
import vchat.common.manager.MatchManager
import vchat.common.manager.UserManager
import vchat.common.mvp.BottomFragmentDialog
import vchat.common.pay.GooglePayContract
import vchat.common.pay.PayPresenter
import vchat.common.pay.RoomPayListContact
import vchat.common.pay.RoomPayListPresenter
import vchat.common.report.BranchReport
import vchat.common.report.payAppsFlyerEvent

class RoomPayListDialog : BottomFragmentDialog<RoomPayListContact.Presenter?>, RoomPayListContact.View, GooglePayContract.View {
    private var adapter: Adapter? = null
    private var title: String? = null
    /**
     * Index into channelList of the selected row; it starts at 0, so the first channel shows as
     * selected once channels arrive.
     */
    private var checkedPosition = 0
    private var callBack: CallBack? = null
    /**
     * Starts empty, so the pay button does nothing until showPayChannels supplies a list; the
     * adapter is built on this initial list and later given the new one.
     */
    private var channelList: List<PayChannelBean.Channel_list> = ArrayList()
    private var productInfo: ProductInfo? = null
    /**
     * Stays true until a purchase path closes the dialog; onDismiss calls CallBack.onCancel only
     * while it is true, so closing for payment is not reported as a cancel.
     */
    private var notifyCancel = true
    /**
     * Used as the from query parameter of the H5 page, as the click-tracking key, and, parsed to
     * an Int, as the order's register code.
     */
    private var fromValue: String? = null
    /**
     * Optional view placed into the top_view container when the view is created.
     */
    private var topView: View? = null

    /**
     * Leaves productInfo null, so no channels are ever loaded and the pay button sends nothing.
     */
    constructor() {}
    constructor(productInfo: ProductInfo?, from: String?, title: String?) {
        this.productInfo = productInfo
        this.fromValue = from
        this.title = title
    }

    constructor(productInfo: ProductInfo?, from: String?, view: View?) {
        this.productInfo = productInfo
        this.fromValue = from
        this.topView = view
    }

    constructor(productInfo: ProductInfo?, from: String?) {
        this.productInfo = productInfo
        this.fromValue = from
    }

    public override fun createPresenter(): RoomPayListPresenter {
        return RoomPayListPresenter()
    }

    public override fun hideLoading() {}
    /**
     * Registers PayPresenter as an extra presenter so the billing callbacks can reach it through
     * getExtendPresenter(PayPresenter::class.java).
     */
    public override fun initExtendPresenters() {
        super.initExtendPresenters()
        registerExtendPresenter(PayPresenter())
    }

    public override fun onCreateView(inflater: LayoutInflater,
                                     container: ViewGroup?,
                                     savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.room_pay_list_dialog, null)
    }

    public override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (notifyCancel) {
            callBack?.onCancel()
        }
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        // The adapter starts on the empty channelList; real data arrives later through
        // showPayChannels.
        adapter = Adapter(R.layout.item_item_pay_channel, channelList)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        setupPayButton()
        val titleView: AppCompatTextView = requireView().findViewById(R.id.pay_title)
        titleView.setText(title)
        if (topView != null) {
            val topParentView = requireView().findViewById<FrameLayout>(R.id.top_view)
            topParentView.addView(topView)
        }
        // Channels are requested only when a product is set and the presenter exists; getUser() is
        // dereferenced with !!, so a current user is required here.
        if (productInfo != null) {
            val productId = productInfo!!.id
            if (presenter != null) {
                presenter!!.loadPayChannels(UserManager.getInstance().getUser()!!.nation, productId)
            }
        }
    }

    /**
     * Binds each channel row to its icon and name, plus a check mark visible only on the row whose
     * adapterPosition equals checkedPosition; changing the selection redraws every row by
     * resetting the data.
     */
    inner class Adapter(layoutResId: Int, data: List<PayChannelBean.Channel_list>?) : BaseQuickAdapter<PayChannelBean.Channel_list, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: PayChannelBean.Channel_list) {
            val payIcon = helper.getView<FaceImageView>(R.id.pay_icon)
            val payName = helper.getView<AppCompatTextView>(R.id.pay_name)
            val ivChecked = helper.getView<AppCompatImageView>(R.id.iv_checked)
            payIcon.loadImage(item.icon)
            payName.text = item.name
            if (helper.adapterPosition == checkedPosition) {
                LogUtil.logDebug("sam", "adapterposition==" + helper.adapterPosition + "--checkposition==")
                ivChecked.visibility = View.VISIBLE
            } else {
                ivChecked.visibility = View.GONE
            }
        }
    }

    private fun setupPayButton() {
        val v: AppCompatTextView = requireView().findViewById(R.id.pay_now)
        v.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View?) {
                // Falls back to 0 when fromValue is null.
                val registerCode: Int = fromValue?.toInt() ?: 0
                // With no channels loaded the tap is ignored.
                if (channelList.size > 0) {
                    // pay_type 1 creates an order through the presenter and keeps the dialog open
                    // until order creation, billing and consume finish; any other type hands off
                    // to the H5 page.
                    if (channelList.get(checkedPosition).pay_type == 1) {
                        fromValue?.let { Analytics.instance.trackClick(it) }
                        if (productInfo != null) {
                            presenter?.createCodaOrder(productInfo!!.id,
                                    channelList.get(checkedPosition).pay_type,
                                    channelList.get(checkedPosition).pay_channel,
                                    registerCode)
                        }
                    } else {
                        if (productInfo != null) {
                            openPayPage(productInfo!!.id, channelList[checkedPosition].pay_channel, fromValue)
                        }
                        // Cleared before dismiss so onDismiss does not report this handoff as a
                        // cancel.
                        notifyCancel = false
                        dismiss()
                    }
                }
            }
        })
    }

    /**
     * Builds the query string, e.g. from "69", p_id 5 and pay_channel 3 give
     * ?from=69&p_id=5&pay_channel=3&need_create_order=1. It then records in MatchManager whether
     * from equals "28" and has LocalH5Provider open the pay page over the host activity.
     */
    private fun openPayPage(p_id: Int, pay_channel: Int, from: String?) {
        val params = "?from=" + from + "&p_id=" + p_id + "&pay_channel=" + pay_channel + "&need_create_order=1"
        LogUtil.logDebug("sam_params", params)
        if (from != null && from == "28") {
            MatchManager.getInstance().setPayFromMatch(true)
        } else {
            MatchManager.getInstance().setPayFromMatch(false)
        }
        val localH5Provider: LocalH5Provider = LocalH5Provider.getInstance()
        localH5Provider.startPayPage(activity, "", params)
    }

    fun setCallBack(callBack: CallBack) {
        this.callBack = callBack
    }

    interface CallBack {
        fun onCancel()
    }

    /**
     * Replaces the list that both the adapter and the pay button read, and installs a click
     * listener that moves checkedPosition and rebinds all rows so only the tapped one shows the
     * check.
     */
    override fun showPayChannels(channel_lists: List<PayChannelBean.Channel_list>) {
        channelList = channel_lists
        adapter?.setNewData(channel_lists)
        adapter?.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                checkedPosition = position
                this@RoomPayListDialog.adapter?.setNewData(channelList)
            }
        })
    }

    /**
     * After billing reports success, the order is consumed through PayPresenter, and
     * onConsumeSuccess then closes the dialog.
     */
    public override fun onPaySuccess(order_id: String) {
        LogUtil.logInfo("alex_web", "用户取消支付")
        getExtendPresenter<PayPresenter>(PayPresenter::class.java).consumeOrder(order_id)
    }

    /**
     * Shows a failure toast and reports the order's failure through PayPresenter; the dialog stays
     * open.
     */
    override fun showPayFailure(order_id: String, code: Int, devMessage: String, message: PayPresenter.FailRes) {
        LogUtil.logInfo("alex_web", "谷歌支付失败=》code:" + code + " msg:" + GsonUtil.toJson(message))
        ToastUtil.showToast(getString(R.string.payment_failed))
        getExtendPresenter<PayPresenter>(PayPresenter::class.java).reportPayFailure(order_id, message)
    }

    /**
     * Final step of the pay_type 1 path: closes the dialog without triggering onCancel.
     */
    public override fun onConsumeSuccess(order_id: String) {
        notifyCancel = false
        productInfo?.id
        dismiss()
    }

    /**
     * Runs after createCodaOrder succeeds. It reports price, order id, product id and name through
     * BranchReport and payAppsFlyerEvent, then launches billing only while the fragment is still
     * attached to an activity.
     */
    public override fun onCodaOrderCreated(bean: CodaOrderBean) {
        //这里是创建订单成功
        if (productInfo != null) {
            val pid = productInfo!!.id
            BranchReport.getInstance().reportPurchase(productInfo?.real_price, bean.order_id, pid, productInfo?.name)
            payAppsFlyerEvent(KlCore.getApplicationContext(), productInfo!!.real_price, bean.order_id, pid, productInfo!!.name)
        }
        val activity = activity ?: return

        if (productInfo == null) return
        productInfo?.is_renew
        // is_renew 0 picks googleProductId and any other value picks google_sub_product_id; the
        // server order id is passed along with the product's id, renew flag, price and name.
        getExtendPresenter(PayPresenter::class.java).launchTypeBilling(if (productInfo?.is_renew == 0) productInfo?.googleProductId.toString() else productInfo?.google_sub_product_id.toString(),
                bean.order_id,
                productInfo!!.id,
                productInfo!!.is_renew,
                productInfo!!.real_price.toDouble(),
                productInfo!!.name,
                activity
        )
    }
}
