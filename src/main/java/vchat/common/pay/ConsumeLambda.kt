/*
 * Consumes the purchase in obj; the presenter's open billing client must be non-null or !! throws.
 */
package vchat.common.pay

class ConsumeLambda(
    private val obj: PayPresenter.PayObj,
    private val presenter: PayPresenter,
) {
    suspend fun invoke() {
        val client = presenter.getOpenBillingClient()!!
        presenter.consumeSync(client, obj)
    }
}
