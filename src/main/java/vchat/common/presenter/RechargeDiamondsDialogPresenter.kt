/*
 * Loads what the diamond-recharge dialog shows: each method runs its blocking calls inside a
 * launchExec coroutine and only then switches to ExecPresenter.mainDispatcher to pass results to
 * the view, which is skipped when null.
 */
package vchat.common.presenter

import com.kevin.core.http.net.RestClient
import kotlinx.coroutines.withContext
import vchat.common.entity.response.ProductListResponse
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException

class RechargeDiamondsDialogPresenter: RechargeDiamondsDialogContract.Presenter() {
    fun fetchVipInfo() {
        launchExec(false) {
            val mgr = VipManager.getInstance()
            val info = mgr.getVipInfo()
            withContext(ExecPresenter.mainDispatcher) {
                view?.onVipInfoLoaded(info)
            }
        }
    }

    /**
     * Fetches the products for the given type, then the current balance, and shows both together;
     * an exception in either step closes the dialog.
     */
    fun loadProductsList(type: Int) {
        launchExec(
            false,
            object: ExecPresenter.DefaultCoroutineScopeExcetionListener() {
                override fun onException(source: Exception, error: LocaleException) {
                    // Keeps the default exception handling before closing the dialog.
                    super.onException(source, error)
                    view?.closeDialog()
                }
            }
        ) {
            val response = RestClient.builder().run {
                url("/xchat.paycenter/payCenterApiH5/getProductList")
                // The type goes to the server as from_type.
                param("from_type", type)
                build(ProductListResponse::class.java).run()
            }
            // read off the main thread, before switching to it
            val balance = VipManager.getInstance().fetchVipInfo().balance
            withContext(ExecPresenter.mainDispatcher) {
                view?.showProducts(response.products, balance)
            }
        }
    }

}
