/*
 * Loads the call history list from CallHistoryManager and deletes single entries, each as an Exec
 * task; results and errors reach the view only while it is attached.
 */
package vchat.faceme.message.presenter

import vchat.common.entity.UserCallHistory
import vchat.common.manager.CallHistoryManager
import vchat.common.mvp.LocaleException

class ConversationPresenter : ConversationContract.Presenter() {

    fun loadHistory() {
        execInternal(object : Exec<List<UserCallHistory>?>(false) {
            override fun compute(): List<UserCallHistory>? {
                return CallHistoryManager.getInstance().getHistoryList()
            }

            // Lets the base class handle the error first, then shows the error state.
            override fun reportError(error: LocaleException) {
                super.reportError(error)
                if (isViewAttached) {
                    view.showError()
                }
            }

            override fun onResult(list: List<UserCallHistory>?) {
                if (isViewAttached) {
                    view?.showHistory(list)
                }
            }
        })
    }

    /**
     * A null id skips the deletion, yet compute still returns true, so the view is told
     * onHistoryDeleted either way.
     */
    fun deleteHistory(id: String?) {
        execInternal(object : Exec<Boolean?>(false) {
            override fun compute(): Boolean? {
                id?.let {
                    CallHistoryManager.getInstance().deleteHistory(id)
                }
                return true
            }

            override fun onResult(b: Boolean?) {
                if (isViewAttached) {
                    view?.onHistoryDeleted()
                }
            }

        })
    }
}
