/*
 * Declares the product screen's MVP pair: a foreground view showing a product list with balance,
 * or a single product.
 */
package vchat.common.pay

import vchat.common.entity.ProductInfo
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

interface ProductContract {

    interface View : ForegroundView {
        fun showProducts(products: List<ProductInfo>?, balance: Long)
        fun showProduct(product: ProductInfo?)
    }

    abstract class Presenter : ForegroundPresenter<View>()
}
