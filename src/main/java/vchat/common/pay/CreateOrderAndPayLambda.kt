/*
 * Handles a newly created order: it reports the order to analytics when the outer product is
 * known, then starts billing for that order id if both the product and the activity are still set.
 */
package vchat.common.pay

import com.kevin.core.app.KlCore
import vchat.common.entity.CodaOrderBean
import vchat.common.report.BranchReport
import vchat.common.report.reportCreateOrder

class CreateOrderAndPayLambda(
    private val outer: CreateOrderAndPay,
    private val bean: CodaOrderBean,
) {
    fun invoke() {
        val info = outer.product
        if (info != null) {
            BranchReport.getInstance().reportOrder(
                info.real_price,
                bean.order_id,
                info.id,
                info.name
            )
            reportCreateOrder(
                KlCore.getApplicationContext(),
                info.real_price,
                bean.order_id,
                info.id,
                info.name
            )
        }
        val product = outer.product
        val activity = outer.activity
        if (product == null || activity == null) {
            return
        }
        // is_renew 0 selects the one-time googleProductId and any other value selects the
        // subscription id; for example, is_renew 1 uses google_sub_product_id. The chosen id must
        // be non-null or !! throws.
        outer.presenter.launchTypeBilling(
            if (product.is_renew == 0) product.googleProductId!! else product.google_sub_product_id!!,
            bean.order_id,
            product.id, product.is_renew, product.real_price, product.name,
            activity
        )
    }
}
