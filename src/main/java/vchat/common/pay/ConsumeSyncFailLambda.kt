/*
 * Reports a consume failure to the attached view, if any, with fixed code -103 and an empty
 * message after logging to the GOOGLE_PAY monitor; FailRes carries the presenter's current
 * packages and config.
 */
package vchat.common.pay

import com.android.billingclient.api.BillingClient
import vchat.common.util.LogMonitor
import vchat.common.util.LogMonitorTag

class ConsumeSyncFailLambda(
    private val obj: PayPresenter.PayObj,
    private val presenter: PayPresenter,
    private val obj1: PayPresenter.PayObj,
    private val client: BillingClient,
) {
    fun invoke() {
        LogMonitor.getInstance().getEngineForTag(LogMonitorTag.GOOGLE_PAY).log("失败了 code 103")
        presenter.view?.showPayFailure(
            obj.olderId,
            -103,
            "",
            PayPresenter.FailRes(-103, "", presenter.packages, presenter.config)
        )
    }
}
