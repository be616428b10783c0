package vchat.common.manager

import vchat.common.entity.UserCallHistory
import vchat.common.im.bean.DisplayMessage

/**
 * The logged-in user's call history, one row per peer: each call message shown or sent replaces
 * that peer's row and moves it to the top. Kept in memory per user.
 */
class CallHistoryManager private constructor() {

    private val historyByUser = HashMap<Long, LinkedHashMap<String, UserCallHistory>>()

    @Synchronized
    fun addCallRecord(message: DisplayMessage) {
        // Rows are keyed by the target id; a message without one is skipped.
        val peer = message.targetId ?: return
        val rows = rows() ?: return
        // Removed first so the put goes to the end of insertion order; a plain put would keep the
        // old position.
        rows.remove(peer)
        rows[peer] = UserCallHistory(message)
    }

    /** Latest call first. */
    @Synchronized
    fun getHistoryList(): List<UserCallHistory> = rows()?.values?.reversed() ?: emptyList()

    /** Removes the row of the peer with this RongCloud id. */
    @Synchronized
    fun deleteHistory(id: String) {
        rows()?.remove(id)
    }

    private fun rows(): LinkedHashMap<String, UserCallHistory>? {
        // With no logged-in user this is null: records are dropped and the list is empty. Each
        // user's rows stay apart.
        val uid = UserManager.getInstance().user?.userId ?: return null
        return historyByUser.getOrPut(uid) { LinkedHashMap() }
    }

    companion object {
        private val instance = CallHistoryManager()

        fun getInstance(): CallHistoryManager = instance
    }
}
