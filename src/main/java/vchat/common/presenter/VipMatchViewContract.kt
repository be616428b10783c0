package vchat.common.presenter

import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * The VIP match dialog (VipMatchDialog) and VipMatchPresenter, whose timer turns its pages.
 */
interface VipMatchViewContract {
    interface View : ForegroundView {
        /** One timer tick: the pager moves on one page, wrapping to the first. */
        fun showNextPage()
    }

    /**
     * No methods of its own: on each timer tick the presenter calls showNextPage.
     */
    abstract class Presenter : ForegroundPresenter<View>()
}
