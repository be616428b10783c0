/*
 * Declares the callbacks of a paying-user list screen, an error state and a page of results with a
 * refresh flag; the presenter adds no abstract members.
 */
package vchat.faceme.message.presenter

import vchat.common.entity.response.PayListResponse
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

interface SpenderContract {

    interface View : ForegroundView {
        fun showError()
        fun showPayList(response: PayListResponse?, refresh: Boolean)
    }

    abstract class Presenter : ForegroundPresenter<View>()
}
