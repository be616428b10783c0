package vchat.faceme.message.presenter

import vchat.common.entity.UserCallHistory
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * Contract for the call history kept per conversation peer.
 */
interface ConversationContract {

    interface View : ForegroundView {
        fun showError()
        /**
         * The list may be null as well as empty, and the view has to handle both.
         */
        fun showHistory(list: List<UserCallHistory>?)
        fun onHistoryDeleted()
    }

    abstract class Presenter : ForegroundPresenter<View>()
}
