/*
 * View contract for receiving VIP info, a product list together with a VIP price, and a call to
 * hide loading.
 */
package vchat.common.presenter

import vchat.common.entity.ProductInfo
import vchat.common.manager.VipManager
import vchat.common.mvp.ForegroundView

interface RechargeDiamondsDialogContractView : ForegroundView {
    fun showVipInfo(vipInfo: VipManager.VipInfo?)
    fun showProducts(products: List<ProductInfo>?, vipPrice: Long)
    fun dismissLoading()
}
