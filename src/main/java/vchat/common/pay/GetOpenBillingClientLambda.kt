/*
 * Starts the presenter's billing client connection and turns its two callbacks into channel events
 * for a waiting caller.
 */
package vchat.common.pay

import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.kevin.core.app.KlCore
import kotlinx.coroutines.channels.Channel
import vchat.common.R

class GetOpenBillingClientLambda(
    private val channel: Channel<BillingResult?>,
    private val presenter: PayPresenter,
) {
    fun invoke() {
        presenter.billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // Closing with a PayException makes a receiver fail with code -101 and the
                // localized service-unavailable message.
                channel.close(
                    PayPresenter.PayException(
                        -101,
                        KlCore.getApplicationContext().getString(R.string.pay_service_unavailable)
                    )
                )
            }

            override fun onBillingSetupFinished(result: BillingResult?) {
                try {
                    // The setup result, possibly null, is offered without closing the channel, and
                    // a failed send is silently dropped.
                    channel.offer(result)
                } catch (ignore: Exception) {
                }
            }
        })
    }
}
