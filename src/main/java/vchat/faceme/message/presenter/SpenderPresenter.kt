/*
 * Fetches a page of paying users from the getPayUserList endpoint and forwards the response, or an
 * error state, to the view while it is attached.
 */
package vchat.faceme.message.presenter

import com.kevin.core.http.net.RestClient
import vchat.common.entity.response.PayListResponse
import vchat.common.mvp.LocaleException

class SpenderPresenter : SpenderContract.Presenter() {

    /**
     * lastPayTime is sent as last_pay_time; refresh is not sent and is only passed back to
     * showPayList with the response.
     */
    fun loadPayList(lastPayTime: Long, refresh: Boolean) {
        execInternal(object : Exec<PayListResponse?>(false) {
            override fun compute(): PayListResponse? {
                val builder = RestClient.builder()
                builder.url("/xchat.user/userApi/getPayUserList")
                builder.params("last_pay_time", lastPayTime)
                return builder.build(PayListResponse::class.java).execute() as PayListResponse?
            }

            // Runs the base error handling before switching the view to its error state.
            override fun reportError(error: LocaleException) {
                super.reportError(error)
                if (isViewAttached) {
                    view.showError()
                }
            }

            override fun onResult(response: PayListResponse?) {
                if (isViewAttached) {
                    view?.showPayList(response, refresh)
                }
            }
        })
    }
}
