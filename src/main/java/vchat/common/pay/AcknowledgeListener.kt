/*
 * Bridges the billing library's acknowledge callback for subscriptions into a coroutine channel.
 * The response is logged locally and to the GOOGLE_PAY monitor, then offered once and the channel
 * closed, so a receiver waiting on it gets this result and then sees the channel end.
 */
package vchat.common.pay

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.channels.Channel
import vchat.common.util.LogMonitor
import vchat.common.util.LogMonitorTag

class AcknowledgeListener(
    private val channel: Channel<BillingResult>,
    private val presenter: PayPresenter,
    private val obj: PayPresenter.PayObj,
    private val client: BillingClient,
) : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
        LogUtil.info("jdoe", "核销结论SUBS" + presenter.describe(result))
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY)
            .log("核销结论SUBS" + presenter.describe(result))
        try {
            // offer is used because the callback cannot suspend; if the channel is already closed
            // it throws, and the catch below logs that.
            channel.offer(result)
            channel.close()
        } catch (e: Exception) {
            LogUtil.e("jdoe", "?", e);
            LogMonitor.getInstance()
                .getEngineForTag(LogMonitorTag.GOOGLE_PAY).log("核销出错" + e.message)
        }
    }

}
