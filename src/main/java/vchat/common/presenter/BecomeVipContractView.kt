/*
 * View contract through which a presenter delivers the VIP product list, which may be null.
 */
package vchat.common.presenter

import vchat.common.entity.ProductInfo
import vchat.common.mvp.ForegroundView

interface BecomeVipContractView : ForegroundView{
    fun showProducts(products: List<ProductInfo>?)
}
