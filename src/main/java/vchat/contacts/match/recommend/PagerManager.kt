/*
 * Holds one shared list of RefreshListener callbacks for the whole process; notifyListeners calls
 * each listener's onRefresh in the order they were added.
 */
package vchat.contacts.match.recommend

import kotlin.LazyThreadSafetyMode

class PagerManager {
    /**
     * Duplicates are kept, and removeListener drops only the first match.
     */
    private val listeners = ArrayList<RefreshListener>()

    fun addListener(listener: RefreshListener?) {
        if (listener != null) {
            listeners.add(listener)
        }
    }

    fun notifyListeners() {
        for (listener in listeners) {
            listener.onRefresh()
        }
    }

    fun removeListener(listener: RefreshListener?) {
        listeners.remove(listener)
    }

    companion object {
        /**
         * Built once, on first access, under a lock.
         */
        val instance: PagerManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PagerManager() }
    }
}
