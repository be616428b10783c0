/*
 * Reports a LocaleException raised while consuming as pay failure code -104 on the attached view,
 * if any.
 */
package vchat.common.pay

import com.android.billingclient.api.BillingClient
import vchat.common.mvp.LocaleException

class ConsumeSyncLocaleErrorLambda(
    private val obj: PayPresenter.PayObj,
    private val e: LocaleException,
    private val presenter: PayPresenter,
    private val obj1: PayPresenter.PayObj,
    private val client: BillingClient,
) {
    fun invoke() {
        // A null exception message becomes an empty string, so both the message argument and
        // FailRes get a non-null value.
        val message = e.message ?: ""
        presenter.view?.showPayFailure(
            obj.olderId,
            -104,
            message,
            PayPresenter.FailRes(-104, message, presenter.packages, presenter.config)
        )
    }
}
