/*
 * Pairs a view with no members and a presenter bound to that view.
 */
package vchat.common.presenter

import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

interface VideoMatchViewContract {
    interface View : ForegroundView

    abstract class Presenter : ForegroundPresenter<View>()
}
