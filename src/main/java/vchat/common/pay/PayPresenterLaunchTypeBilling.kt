/*
 * Buys one product through the Play Billing client: it rebuilds the package list, queries the SKU
 * details for the product id, waits for the asynchronous answer, then launches the billing flow on
 * the main dispatcher. The query callback and the suspended caller meet through a channel. A
 * usable SKU is offered into it, while an error response or an empty list closes it with a
 * PayException, which receive() then rethrows. Responses 0 and 7 return normally, and any other
 * code is thrown as a PayException.
 */
package vchat.common.pay

import android.app.Activity
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.kevin.core.app.KlCore
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import vchat.common.R
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext
import vchat.common.util.LogMonitor
import vchat.common.util.LogMonitorTag

internal suspend fun PayPresenter.launchTypeBillingFlow(
    productId: String,
    type: Int,
    activity: Activity,
    scope: CoroutineScope,
    storageContext: StorageContext,
) {
    LogUtil.log("yaocheng", "$pendingOrder")
    packages = createPackageList()

    LogUtil.log("yaocheng", "$packages")
    LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY).log("准备调用谷歌client")

    // no billing client available, nothing to do
    val client = getOpenBillingClient() ?: return
    // CONFLATED keeps only the latest value, so offer from the callback never has to suspend and
    // at most one pair waits for receive.
    val channel = Channel<Pair<BillingResult, SkuDetails>>(Channel.CONFLATED)

    try {
        val skuList: MutableList<String> = ArrayList()
        skuList.add(productId)
        LogUtil.log("yaocheng", "")
        client.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder().apply {
                setSkusList(skuList).setType(
                    when (type) {
                        0 -> "inapp"
                        1 -> "subs"
                        else -> throw PayPresenter.PayException(
                            -100,
                            KlCore.getContext().getString(R.string.pay_produck_not_exist)
                        )
                    }.also {
                        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY).log("pay type:$it")
                    }
                )
            }.build(),
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    result: BillingResult?,
                    list: MutableList<SkuDetails>?,
                ) {
                    try {
                        // Only one sku was requested, so only the first SkuDetails in the list is
                        // used.
                        if (result != null
                            && result.responseCode == 0
                            && list != null
                            && list.size > 0) {
                            channel.offer(result to list[0])

                        } else if (result != null
                            && result.responseCode != 0) {
                            channel.close(PayPresenter.PayException(result.responseCode, result.debugMessage))
                        } else {
                            channel.close(PayPresenter.PayException(
                                -100,
                                KlCore.getContext().getString(R.string.pay_produck_not_exist))
                            )
                        }
                    } catch (e: java.lang.Exception) {
                        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY)
                            .log("这里有错误:" + e.message)

                    }

                    LogUtil.log("yaocheng", "${describe(result)}  ${list?.size} ${list}")
                }
            }
        )
        LogUtil.log("yaocheng", "")
        // Suspends until the callback acts. A close with a cause makes receive throw that
        // PayException, so the code below only sees offered pairs.
        val productSkuInfo = channel.receive()
        LogUtil.log("yaocheng", "")

        val result: Pair<BillingResult, SkuDetails>
        // The callback offers only code-0 pairs, so in practice the launch branch runs and the
        // else branch keeps the query result unchanged.
        if (productSkuInfo.first.responseCode == 0) {
            val purchaseParams =
                BillingFlowParams.newBuilder()
                    .setSkuDetails(productSkuInfo.second)
                    .build()
            // launchBillingFlow is called on the main dispatcher. Its BillingResult replaces the
            // query result, paired with the same SKU.
            result = withContext(ExecPresenter.mainDispatcher) {
                client.launchBillingFlow(activity, purchaseParams)
            } to productSkuInfo.second
        } else {
            result = productSkuInfo
        }
        LogUtil.log("yaocheng", "")

        // 7: item already owned, 0: ok
        when (result.component1().responseCode) {
            7,
            0 -> {
                LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY).log("交给回调处理")
                LogUtil.log("yaocheng", "${describe(result.first)} ${result.second}")
            }
            else -> {
                // Any launch code other than 0 or 7 surfaces to the caller with the library's
                // debug message.
                throw PayPresenter.PayException(
                    result.component1().responseCode,
                    result.component1().debugMessage
                )
            }
        }
    } finally {
        // Runs on every exit path, including the throws above. Closing an already closed channel
        // has no further effect.
        channel.close()
    }
}
