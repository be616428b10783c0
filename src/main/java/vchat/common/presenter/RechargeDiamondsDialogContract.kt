package vchat.common.presenter

import vchat.common.entity.ProductInfo
import vchat.common.manager.VipManager
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * The diamond recharge sheets (RechargeDiamondsDialog, FaceVideo2QuickChargeDialog) and
 * RechargeDiamondsDialogPresenter.
 */
interface RechargeDiamondsDialogContract {

    interface View : ForegroundView {
        /**
         * vipInfo may be null, so the view must handle a missing VIP state.
         */
        fun onVipInfoLoaded(vipInfo: VipManager.VipInfo?)
        /**
         * The products arrive together with vipPrice, and products may be null.
         */
        fun showProducts(products: List<ProductInfo>?, vipPrice: Long)
        /** The product list could not be loaded: the sheet closes. */
        fun closeDialog()
    }

    /**
     * No methods of its own: the presenter reaches the sheet only through these view callbacks.
     */
    abstract class Presenter : ForegroundPresenter<View>()
}
