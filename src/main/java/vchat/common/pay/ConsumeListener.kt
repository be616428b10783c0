/*
 * Same bridge as the acknowledge path but for one-time in-app purchases: the consume response is
 * logged, offered to the channel and the channel closed, so the waiting consume call resumes with
 * this result.
 */
package vchat.common.pay

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.channels.Channel
import vchat.common.util.LogMonitor
import vchat.common.util.LogMonitorTag

class ConsumeListener(
    private val channel: Channel<BillingResult>,
    private val presenter: PayPresenter,
    private val obj: PayPresenter.PayObj,
    private val client: BillingClient,
) : ConsumeResponseListener {
    override fun onConsumeResponse(result: BillingResult, purchaseToken: String?) {
        LogUtil.info("jdoe", "核销结论InApp" + presenter.describe(result))
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY)
            .log("核销结论InApp" + presenter.describe(result))
        try {
            // The purchaseToken argument is ignored and only the result is passed on; a send onto
            // a closed channel lands in the catch.
            channel.offer(result)
            channel.close()
        } catch (e: Exception) {
            LogUtil.e("jdoe", "", e)
            LogMonitor.getInstance()
                .getEngineForTag(LogMonitorTag.GOOGLE_PAY).log("核销结出错" + e.message)
        }
    }
}
