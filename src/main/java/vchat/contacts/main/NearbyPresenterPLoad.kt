/*
 * Loads the nearby list under loadMutex so only one load runs at a time, running loadNearby on the
 * IO dispatcher and every view update on the main dispatcher.
 */
package vchat.contacts.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext

internal suspend fun NearbyPresenter.pLoad(scope: CoroutineScope, storageContext: StorageContext, refresh: Boolean) {
    lateinit var data: MutableList<NearbyMem>

    // The lock stays held across the dispatcher switches, so a second call cannot mix its view
    // updates with this one.
    loadMutex.withLock {

        withContext(ExecPresenter.mainDispatcher()) {
            if (refresh) view?.finishRefresh()
            else {
                view?.showLoading()
                updateLoadState(1)
            }
        }

        try {
            val loadData = withContext(ExecPresenter.ioDispatcher()) {
                loadNearby(refresh, storageContext)
            }
            withContext(ExecPresenter.mainDispatcher()) {
                data = loadData.first
                view?.showNearby(data)
                if (data.isEmpty()) view?.showEmpty()

                // The Triple's second value sets the refreshing or loading-more flag, and its
                // third value sets the footer.
                if (refresh) view?.setRefreshing(loadData.second)
                else view?.setLoadingMore(loadData.second)

                view?.updateFooter(loadData.third)
            }
        } catch (e: Exception) {
            withContext(ExecPresenter.mainDispatcher()) {
                if (refresh) view?.setRefreshing(false)
                else view?.setLoadingMore(false)
                // A GPSE only shows the GPS dialog and is swallowed, while any other exception
                // shows the error view and is rethrown.
                if (e !is NearbyPresenter.GPSE) {
                    view.showError()
                    throw e
                } else {
                    view.showGpsDialog()
                }
            }
        }
    }
}
