/*
 * Fetches product data from the pay center REST endpoints and hands it to the attached
 * ProductContract view. The list load runs inside a launchExec block and switches to the main
 * dispatcher itself before calling the view. The single-product load goes through an Exec, whose
 * compute result is passed on to onResult.
 */
package vchat.common.pay

import com.kevin.core.http.net.RestClient
import kotlinx.coroutines.withContext
import vchat.common.entity.response.ProductInfoResponse
import vchat.common.entity.response.ProductListResponse
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter

class ProductPresenter : ProductContract.Presenter() {

    fun loadProductList(fromType: Int) {
        launchExec(false, block = {
            val response: ProductListResponse = RestClient.builder()
                .url("/xchat.paycenter/payCenterApiH5/getProductList")
                .params("from_type", fromType)
                .build(ProductListResponse::class.java)
                .execute()
            val balance = VipManager.getInstance().fetchVipInfo().balance
            withContext(ExecPresenter.mainDispatcher) {
                // With no view attached, the ?. call drops the update.
                view?.showProducts(response.products, balance)
            }
        })
    }

    fun loadProduct(productId: Int) {
        execInternal(object : Exec<ProductInfoResponse?>(false) {
            override fun compute(): ProductInfoResponse? = RestClient.builder()
                .params("product_id", productId)
                .url("/xchat.paycenter/payCenterApiH5/getProductById")
                .build(ProductInfoResponse::class.java)
                .execute()

            override fun onResult(response: ProductInfoResponse?) {
                // A null response still calls showProduct, with null.
                view?.showProduct(response?.info)
            }
        })
    }
}
