/*
 * Runs after a successful consume: it clears the presenter's pending order, reports the purchase
 * to both analytics reporters, then tells the view the order succeeded.
 */
package vchat.common.pay

import com.android.billingclient.api.BillingClient
import com.kevin.core.app.KlCore
import com.kevin.core.utils.LogUtil
import vchat.common.report.BranchReport
import vchat.common.report.reportPurchase

class ConsumeSyncReportLambda(
    private val obj: PayPresenter.PayObj,
    private val presenter: PayPresenter,
    private val obj1: PayPresenter.PayObj,
    private val client: BillingClient,
) {
    fun invoke() {
        // Cleared before reporting, so it is null even when a report call throws.
        presenter.pendingOrder = null
        try {
            LogUtil.info("jdoe", "google pay report")
            BranchReport.getInstance().reportPurchase(
                obj.price,
                obj.olderId,
                obj.productId,
                obj.productName
            )
            reportPurchase(
                KlCore.getApplicationContext(),
                obj.price,
                obj.olderId,
                obj.productId,
                obj.productName
            )
        } catch (e: Exception) {
            // A reporting failure is only logged; onConsumeSuccess below still runs, so analytics
            // errors cannot block the success callback.
            LogUtil.info("jdoe", "google pay report failed:" + e.message)
        }
        presenter.view?.onConsumeSuccess(obj.olderId)
    }
}
