package vchat.contacts.lure

import vchat.common.entity.LureCoverUsers
import vchat.common.entity.ProductInfo
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * The time-limited offer dialog: its cover users three at a time, the product it sells, and the
 * lucky wheel it may switch to.
 */
interface LureDialogContract {

    /**
     * Implemented by LureDialog; showProduct(null) hides the buy button.
     */
    interface View : ForegroundView {
        fun showCoverUsers(users: List<LureCoverUsers>)
        fun showNoData()
        fun showProduct(product: ProductInfo?)
        fun showWheel()
        fun onClose()
    }

    abstract class Presenter : ForegroundPresenter<View>() {
        /** Shows the page of cover users shown last time. */
        abstract fun start()

        /** Goes on to the next page of cover users. */
        abstract fun refresh()

        /**
         * LureDialog calls it just before close when the close button is tapped.
         */
        abstract fun switchToWheel()

        abstract fun close()
    }
}
