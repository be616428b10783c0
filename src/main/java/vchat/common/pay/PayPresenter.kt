/*
 * Drives a Google Play purchase from server order to store settlement. startPay opens a server
 * order and hands it to a lambda, while launchTypeBilling records the single pendingOrder and
 * starts the billing flow; Play then calls onPurchasesUpdated, which either clears the order and
 * reports failure or calls consume. consume runs consumeSync in the background, which finds the
 * purchase, verifies it with the server, posts a feedback record, then consumes (in-app) or
 * acknowledges (subscription) it and waits for the store's answer on a channel. pendingOrder is
 * the shared state: a non-null value blocks any new purchase until a cancel, failure or settle
 * path clears it. Feedback payloads (FailRes) carry a lazily built Config snapshot of billing
 * permission, signature hashes and IP.
 */
package vchat.common.pay

import android.app.Activity
import android.content.pm.PackageManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.gson.annotations.SerializedName
import com.innotech.deercommon.bean.base.BaseResponse
import com.kevin.core.app.KlCore
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.GsonUtil
import com.kevin.core.utils.LogUtil
import com.kevin.core.utils.MD5
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.WeakHashMap
import vchat.common.R
import vchat.common.analytics.Analytics
import vchat.common.entity.CodaOrderBean
import vchat.common.entity.ProductInfo
import vchat.common.manager.UserManager
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException
import vchat.common.util.DeviceInfoUtil
import vchat.common.util.LogMonitor
import vchat.common.util.LogMonitorTag
import vchat.common.widget.ToastUtils
import vchat.common.widget.dialog.DialogBtnListener
import vchat.common.widget.dialog.TipsDialog

/**
 * The presenter is also the PurchasesUpdatedListener of its own billingClient, so every billing
 * flow it launches reports back through onPurchasesUpdated below.
 */
class PayPresenter : GooglePayContract.Presenter(), PurchasesUpdatedListener {
    /**
     * The one purchase in flight. It is set by launchTypeBilling before the flow starts, read by
     * consume and consumeSync, and set back to null by each cancel or failure path so that a later
     * purchase can start.
     */
    internal var pendingOrder: PayObj? = null
    /**
     * Built once in init and never replaced, so after detachView ends its connection the same
     * instance has to be reconnected through getOpenBillingClient.
     */
    internal val billingClient: BillingClient
    /**
     * Serializes getOpenBillingClient, so concurrent callers do not start overlapping connection
     * attempts.
     */
    private val mutex = Mutex()
    /**
     * Attached unchanged to every FailRes sent as feedback.
     */
    internal var packages: List<Any> = emptyList()
    /**
     * Lazy, so the package, permission and signature lookups run once per presenter, at the first
     * FailRes built.
     */
    internal val config by lazy {
        Config()
    }

    /**
     * Connects at construction. The listener callbacks are empty, so readiness is learned only
     * later through billingClient.isReady in getOpenBillingClient.
     */
    init {
        billingClient = BillingClient.newBuilder(KlCore.getApplicationContext())
            .enablePendingPurchases()
            .setListener(this)
            .build()
        if (!billingClient.isReady) {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    /**
     * consume出现异常时，显示异常错误信息，让用户点击重试
     */
    private fun consume() {
        // Does nothing when no order is pending. consumeSync runs in the background through
        // ConsumeLambda, and any exception it throws lands in the listener below.
        pendingOrder?.let { order ->
            launchExec(background = true, listener = object : ExecPresenter.CoroutineScopeExcetionListener {
                // Offers a retry dialog instead of dropping the order: pendingOrder stays set
                // while the dialog is shown, so a retry still has an order to settle.
                override fun onException(source: Exception, error: LocaleException) {
                    LogUtil.e("xiaoming", "catch ${error.message}", source)
                    val dialog = TipsDialog.builder().apply {
                        setTitle(R.string.pay_error_title)
                        setContent(R.string.pay_error_summary)
                        setConfirmText(R.string.pay_error_retry)
                        // Retry simply re-enters consume with the same pendingOrder.
                        setConfirmListener(DialogBtnListener<TipsDialog> { _, _ ->
                            consume()
                            false
                        })
                    }.build(context)
                    // Cancelling gives the order up. The order is cleared first, then reported as
                    // failed with code -102 and the original exception text.
                    dialog.setOnCancelListener {
                        pendingOrder?.let {
                            pendingOrder = null
                            val s = "user cancel for error consume ${source.localizedMessage}"
                            view?.showPayFailure(it.olderId, -102, s, FailRes(-102, s, packages, config))
                        }
                    }
                    dialog.show()
                }
            }) {
                ConsumeLambda(order, this@PayPresenter).invoke()
            }
        }
    }

    internal fun createPackageList(): List<Any> {
        return ArrayList()
    }

    /**
     * Returns the first owned purchase whose first sku equals order.skuId, or null when the store
     * lists none or none match. Only the skus[0] entry of each purchase is compared.
     */
    private fun findPurchase(client: BillingClient, order: PayObj): Purchase? {
        // type 0 queries in-app items and type 1 queries subscriptions; any other type finds
        // nothing.
        when (order.type) {
            0 -> {
                val list = client.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
                LogUtil.info("xiaoming", "$order ${list?.size}")
                if (list != null) {
                    for (p in list) {
                        if (p.skus[0] == order.skuId) {
                            return p
                        }
                    }
                }
                return null
            }
            1 -> {
                val list = client.queryPurchases(BillingClient.SkuType.SUBS).purchasesList
                LogUtil.info("xiaoming", "$order ${list?.size}")
                if (list != null) {
                    for (p in list) {
                        LogUtil.info("xiaoming", "${p.skus[0]} ${p.purchaseState} ${p.isAcknowledged}")
                        if (p.skus[0] == order.skuId) {
                            return p
                        }
                    }
                }
                return null
            }
            else -> return null
        }
    }

    /**
     * Joins the code and the debug message with no separator, so a code of 7 with the message
     * "Item already owned" gives "7Item already owned". A null result gives "null".
     */
    internal fun describe(result: BillingResult?): String {
        if (result == null) {
            return "null"
        }
        return "${result.responseCode}${result.debugMessage}"
    }

    /**
     * Does nothing if info or activity is null. The server order is created first, then the
     * billing handoff runs on the main dispatcher, because the activity is touched there.
     */
    override fun startPay(info: ProductInfo?, from: Int, activity: Activity?) {
        launchExec {
            if (info != null && activity != null) {
                val bean = createOrder(info, from)
                withContext(ExecPresenter.mainDispatcher) {
                    CreateOrderAndPayLambda(CreateOrderAndPay(this@PayPresenter, info, activity), bean).invoke()
                }
            }
        }
    }

    /** Opens the server order a Google Play purchase is verified against (pay_type 1). */
    private fun createOrder(info: ProductInfo, from: Int): CodaOrderBean {
        return RestClient.builder()
            .url("/xchat.paycenter/payCenterApi/createCodaOrder")
            .params("product_id", info.id)
            .params("pay_lan", UserManager.getInstance().user.nation)
            .params("from", from)
            .params("pay_type", 1)
            .build(CodaOrderBean::class.java)
            .execute()
    }

    /**
     * Sends the failure record, then hides loading on the main thread. If postFeedback throws,
     * hideLoading is skipped.
     */
    override fun reportPayFailure(orderId: String, res: FailRes) {
        launchExec {
            postFeedback(orderId, res)
            withContext(ExecPresenter.mainDispatcher) {
                view?.hideLoading()
            }
        }
    }

    /**
     * Despite its name, this only records a cancellation: it posts feedback with code 1 and the
     * localized "canceled" text, and never calls the store.
     */
    override fun consumeOrder(orderId: String) {
        launchExec {
            val s = KlCore.getApplicationContext().getString(R.string.canceled)
            postFeedback(orderId, FailRes(1, s, packages, config))
            withContext(ExecPresenter.mainDispatcher) {
                view?.hideLoading()
            }
        }
    }

    override fun attachView(view: GooglePayContract.View?) {
        LogUtil.info("xiaoming", "")
        super.attachView(view)
    }

    /**
     * 核销
     *
     * client：已连接的 BillingClient
     * order：待核销的订单
     */
    internal suspend fun consumeSync(client: BillingClient, order: PayObj) {
        // Precondition: client is already connected. Steps run in a fixed order: find the
        // purchase, verify it with the server, post a success record, then consume or acknowledge
        // it at the store, and only then report the outcome.
        LogUtil.info("xiaoming", "consumeSync $order")
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY).log("核销consumeSync $order")

        // With no matching owned purchase the method returns at once and leaves pendingOrder
        // untouched.
        val p = findPurchase(client, order) ?: run {
            LogUtil.info("xiaoming", "finish")
            return
        }
        LogUtil.info("xiaoming", "p $p")
        // CONFLATED keeps only the newest result, so the store listener never blocks when it
        // sends, and the loop below sees the latest outcome.
        val results = Channel<BillingResult>(Channel.CONFLATED)
        try {
            try {
                //服务器核销
                VipManager.getInstance().verifyPurchase(order.olderId, p.originalJson, p.signature)
            } catch (e: LocaleException) {
                // Server error code 6020 is handled here and not rethrown. Any other
                // LocaleException propagates to the caller's exception listener, which for consume
                // means the retry dialog.
                if (e.code == 6020) {
                    // If another path already cleared the order, the 6020 handling is skipped, so
                    // it runs at most once per order.
                    pendingOrder ?: return
                    pendingOrder = null
                    withContext(ExecPresenter.mainDispatcher) {
                        ConsumeSyncLocaleErrorLambda(order, e, this@PayPresenter, order, client).invoke()
                    }
                    return
                }
                throw e
            }

            // A failed feedback post is only logged, so it cannot stop the store-side settlement
            // that follows.
            try {
                postFeedback(order.olderId, FailRes(0, "", packages, config))
            } catch (e: Throwable) {
                LogUtil.e("xiaoming", "catch", e)
            }

            //平台核销
            when (order.type) {
                // An in-app item is consumed, which lets it be bought again.
                0 -> {
                    LogUtil.info("xiaoming", "开始核销InApp")
                    LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY).log("开始核销InApp")
                    val consume = ConsumeParams.newBuilder()
                        .setPurchaseToken(p.purchaseToken)
                        .build()
                    client.consumeAsync(consume, ConsumeListener(results, this, order, client))
                }
                1 -> {
                    LogUtil.info("xiaoming", "开始核销SUBS" + (p.purchaseState == 1 && !p.isAcknowledged))
                    LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY).log("开始核销SUBS" + (p.purchaseState == 1 && !p.isAcknowledged))
                    // Only a subscription in state 1 (PURCHASED) that is not yet acknowledged
                    // needs an acknowledge call. Every other state goes straight to the report
                    // lambda and returns without touching the store.
                    if (p.purchaseState == 1 && !p.isAcknowledged) {
                        val ack = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(p.purchaseToken)
                            .build()
                        client.acknowledgePurchase(ack, AcknowledgeListener(results, this, order, client))
                    } else {
                        // already acknowledged: nothing left to do at the store
                        withContext(ExecPresenter.mainDispatcher) {
                            ConsumeSyncReportLambda(order, this@PayPresenter, order, client).invoke()
                        }
                        return
                    }
                }
            }

            LogUtil.info("xiaoming", "开始监听")
            LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY).log("开始监听")
            // The loop runs once for each result the listener delivers, and ends only when the
            // channel is closed.
            for (billingResult in results) {
                LogUtil.info("xiaoming", "核销完毕" + describe(billingResult))
                LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY).report("核销完毕" + describe(billingResult))
                withContext(ExecPresenter.mainDispatcher) {
                    // OK hands off to the report lambda. Any other code clears pendingOrder before
                    // the fail lambda runs, so a new purchase can start afterwards.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        ConsumeSyncReportLambda(order, this@PayPresenter, order, client).invoke()
                    } else {
                        pendingOrder = null
                        ConsumeSyncFailLambda(order, this@PayPresenter, order, client).invoke()
                    }
                }
            }
        } finally {
            // Closes the channel on every exit, including the early returns and the rethrown
            // exceptions.
            results.close()
        }
        LogUtil.info("xiaoming", "finish")
    }

    /****************** check/open BillingClient *******************/
    internal suspend fun getOpenBillingClient(): BillingClient? {
        // withLock is inline, so the `return` statements inside the block return from
        // getOpenBillingClient itself.
        return mutex.withLock {
            if (billingClient.isReady) {
                return@withLock billingClient
            }
            // One-shot handoff: GetOpenBillingClientLambda delivers the connection result here,
            // and receive suspends until it arrives.
            val connected = Channel<BillingResult?>(Channel.CONFLATED)
            try {
                withContext(ExecPresenter.mainDispatcher) {
                    GetOpenBillingClientLambda(connected, this@PayPresenter).invoke()
                }
                // A non-OK code becomes a PayException that carries the store's code, an OK result
                // yields the client, and a null result yields null.
                connected.receive()?.let {
                    if (it.responseCode != BillingClient.BillingResponseCode.OK) {
                        throw PayException(it.responseCode, it.debugMessage ?: "")
                    }
                    return billingClient
                }
                return null
            } finally {
                connected.close()
            }
        }
    }

    /****************** go to pay *******************/
    fun launchTypeBilling(skuId: String, olderId: String, productId: Int, type: Int, price: Double, productName: String, activity: Activity) {
        LogUtil.info("xiaoming", "$skuId $olderId$type$price$productName ")
        val pending = pendingOrder
        // Only one purchase may be in flight. A second call records the still-pending order with a
        // timestamp, shows a toast and returns without starting anything.
        if (pending != null) {
            Analytics.instance.recordException2(RuntimeException("$pending ${System.currentTimeMillis()}"))
            ToastUtils.show(R.string.pay_service_block)
            return
        }
        val order = PayObj(skuId, olderId, productId, type, price, productName)
        // Set before the coroutine starts, so onPurchasesUpdated can find the order even if Play
        // answers quickly.
        pendingOrder = order
        launchExec(true, object : ExecPresenter.CoroutineScopeExcetionListener {
            override fun onException(source: Exception, error: LocaleException) {
                LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY).log("waiting:$pendingOrder")
                // Acts only if the order is still pending, so an order already settled or cleared
                // elsewhere is not reported a second time.
                pendingOrder?.let {
                    pendingOrder = null
                    if (source is PayException) {
                        LogUtil.e("xiaoming", "${source.code} ${source.description}", source)
                        view?.showPayFailure(it.olderId, source.code, source.description
                                ?: "", FailRes(source.code, source.description
                                ?: "", packages, config))
                    } else {
                        view?.onPaySuccess(it.olderId)
                    }
                }
            }
        }) {
            //check google service chanel,原地等待
            launchTypeBillingFlow(skuId, type, activity, this, it)
        }
    }

    override fun onPurchasesUpdated(result: BillingResult?, purchases: MutableList<Purchase>?) {
        LogUtil.info("xiaoming", purchases.toString())
        // Both a fresh OK purchase and ITEM_ALREADY_OWNED lead to consume, which settles whatever
        // matches pendingOrder.skuId.
        if (result?.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (p in purchases) {
                LogUtil.info("xiaoming", "purchase:$p")
            }
            consume()
        } else if (result?.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            LogUtil.info("xiaoming", "取消")
            // Cancellation clears the pending order and notifies the view through onPaySuccess.
            pendingOrder?.let {
                pendingOrder = null
                view?.onPaySuccess(it.olderId)
            }
        } else if (result?.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            consume()
            LogUtil.info("xiaoming", "${result?.responseCode} ${result?.debugMessage} $packages")
        } else {
            // Every other code clears the order and reports failure, using -1 and an empty message
            // when result is null.
            pendingOrder?.let {
                pendingOrder = null
                val analytics = Analytics.instance
                val parseErrorMsg = "${result?.debugMessage} ${result?.responseCode} ${purchases?.size}"
                analytics.recordException2(RuntimeException(parseErrorMsg))
                view?.showPayFailure(it.olderId, result?.responseCode
                        ?: -1, result?.debugMessage
                        ?: "", FailRes(result?.responseCode ?: -1, result?.debugMessage ?: "", packages, config))
            }
            LogUtil.info("xiaoming", "${result?.responseCode} ${result?.debugMessage} $packages")
        }
    }

    /**
     * The FailRes is serialized to JSON with Gson and sent as the "content" field, together with
     * the fixed back_type 1 and cate_id 46.
     */
    fun postFeedback(orderId: String, content: FailRes) {
        val param = WeakHashMap<String, Any>()
        val s = GsonUtil.ObjectToString(content)
        param["content"] = s
        param["back_type"] = 1
        param["order_id"] = orderId
        param["cate_id"] = 46
        RestClient
                .builder()
                .url("/xchat/feedback/feedbackApi/FeedAdd")
                .params(param)
                .build(BaseResponse::class.java)
                .request()
    }

    /**
     * Carries the store's response code so that launchTypeBilling's exception listener can pass it
     * on to showPayFailure.
     */
    class PayException(val code: Int, val description: String?) : RuntimeException(description)

    /**
     * Ends the billing connection together with the view.
     */
    override fun detachView() {
        super.detachView()
        LogUtil.info("xiaoming", "")
        billingClient.endConnection()
    }

    fun noOp() {

    }

    /**
     * type follows findPurchase: 0 is an in-app item and 1 is a subscription. createTime is fixed
     * when the object is built.
     */
    data class PayObj(val skuId: String, val olderId: String, val productId: Int, val type: Int = 0, val price: Double, val productName: String, val createTime: Long = System.currentTimeMillis())

    companion object {
        /**
         * Returns the billing permission check result first, followed by that permission's
         * manifest flags when the app requests it. Any thrown error yields null.
         */
        private fun loadPermissions(): IntArray? {
            return try {
                val pkgName = KlCore.getApplicationContext().packageName
                val pm = KlCore.getApplicationContext().packageManager
                val info = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS)
                // Uses the shorter of the two arrays, so the index can never run past either one.
                val length = Math.min(info.requestedPermissions!!.size, info.requestedPermissionsFlags!!.size)
                // This is PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
                val play = pm.checkPermission("com.android.vending.BILLING", pkgName)
                // Lazy sequence: firstOrNull stops at the billing entry. For example, with
                // permissions [A, BILLING, C] only A is logged and the flags at index 1 are
                // returned, giving intArrayOf(play, flags[1]).
                val maybe = (0 until length).asSequence().mapNotNull {
                    val perName = info.requestedPermissions!![it]
                    val perFlags = info.requestedPermissionsFlags!![it]
                    if ("com.android.vending.BILLING" == perName) {
                        perFlags
                    } else {
                        LogUtil.info("xiaoming", "$perName:$perFlags")
                        null
                    }
                }.firstOrNull()
                maybe?.let { intArrayOf(play, it) } ?: intArrayOf(play)
            } catch (e: Throwable) {
                LogUtil.e("xiaoming", "", e)
                null
            }
        }

        /**
         * Produces one entry per signature. A null signature array gives an empty list.
         */
        private fun loadSignatures(): List<String> {
            val sig = DeviceInfoUtil.getSignatures(KlCore.getApplicationContext())
            val spl = mutableListOf<String>()
            sig?.forEach {
                try {
                    val md5 = MD5.encode(it.toByteArray())
                    // A null hash is recorded as "unknown", and a thrown exception as "unknown"
                    // followed by its message, so the list keeps one slot for each signature.
                    spl += if (md5 != null) {
                        md5
                    } else {
                        "unknown"
                    }
                } catch (e: Exception) {
                    LogUtil.e("xiaoming", "catch", e)
                    spl += "unknown" + (e.message ?: "")
                }
            }
            return spl
        }
    }

    class FailRes(
        @SerializedName("code")
        val code: Int,
        @SerializedName("msg")
        val message: String,
        @SerializedName("packages")
        val packages: List<Any>,
        @SerializedName("config")
        val config: Config,
    ) {
        /**
         * Equality holds only between two FailRes objects whose four fields are all equal. This is
         * the same contract a data class would generate.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as FailRes

            if (code != other.code) return false
            if (message != other.message) return false
            if (packages != other.packages) return false
            if (config != other.config) return false

            return true
        }

        /**
         * Combines the fields in the same order as equals, multiplying by 31 at each step, so
         * equal objects always hash alike.
         */
        override fun hashCode(): Int {
            var result = code
            result = 31 * result + message.hashCode()
            result = 31 * result + packages.hashCode()
            result = 31 * result + config.hashCode()
            return result
        }

        override fun toString(): String =
                "FailRes(code=$code, message=$message, packages=$packages, config=$config)"

    }

    /**
     * Each field is computed once, when the object is built. PayPresenter builds it lazily and
     * serializes it inside every FailRes.
     */
    class Config {
        /**
         * Either null, or an array whose first element is the billing permission check result.
         */
        @SerializedName("permission")
        val permission = PayPresenter.loadPermissions()

        /**
         * MD5 strings of the app's signatures, with "unknown" placeholders where hashing failed.
         */
        @SerializedName("sign")
        val sign = loadSignatures()

        @SerializedName("ip")
        val ip = DeviceInfoUtil.getIp()

        override fun toString(): String =
                "Config(permission=${permission?.contentToString()}, sign=$sign, ip='$ip')"
    }
}

/** One startPay run: the presenter, the product being bought and the activity hosting billing. */
class CreateOrderAndPay(val presenter: PayPresenter, val product: ProductInfo?, val activity: Activity?)
