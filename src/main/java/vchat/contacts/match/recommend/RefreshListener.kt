/*
 * Callback that PagerManager.notifyListeners invokes to ask each registered screen to reload.
 */
package vchat.contacts.match.recommend

interface RefreshListener {
    fun onRefresh()
}
