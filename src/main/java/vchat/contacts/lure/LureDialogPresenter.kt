/*
 * Backs a lure dialog that pages through a cover's users three at a time, shows them or a no-data
 * state, and counts wheel switches and closes in storage. start lists the saved page without
 * downloading anything, while refresh tries the next page, downloads its cover videos at the same
 * time, and advances only when that page loads. currentPage is the state they share, so refresh
 * builds on the page that start set.
 */
package vchat.contacts.lure

import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import vchat.common.ad.had.HellowAdManager
import vchat.common.entity.LureCover
import vchat.common.entity.LureCoverUsers
import vchat.common.entity.LureInfo
import vchat.common.lure.LureManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException

class LureDialogPresenter(val lureInfo: LureInfo?) : LureDialogContract.Presenter() {

    private val cover: LureCover? = lureInfo?.getCovers()

    private var currentPage = 0

    /**
     * Returns the three cover users of the given page, or null when the page is out of range
     * or loading fails. Unless [preview] is set, every user of the page is loaded before returning.
     */
    internal suspend fun loadCoverUsers(preview: Boolean, page: Int): List<LureCoverUsers>? {
        cover ?: return null
        // Page 2 covers indices 6 until 9, so with 8 users end is 9, the check rejects it and the
        // two users left over are never shown.
        val start = page * 3
        val end = (page + 1) * 3
        return try {
            if (end > cover.getCoverUsers().size) {
                return null
            }
            val users = cover.getCoverUsers().subList(start, end)
            if (preview) return users

            // Every download is started before any is awaited, so they run at the same time; a
            // failure thrown by await is caught below and the whole page yields null.
            val jobs = ArrayList<Deferred<*>>()
            for (user in users) {
                jobs.add(async { LureManager.getInstance().downloadCoverVideo(user) })
            }
            for (job in jobs) {
                job.await()
            }

            return users
        } catch (e: Exception) {
            return null
        }
    }

    override fun start() {
        // Resumes from the page stored on the cover, or 0 when there is no cover.
        currentPage = cover?.getFlowPage() ?: 0
        execWorkUntilEnd {
            // Without lure info the view gets no call at all, not even showNoData.
            lureInfo ?: return@execWorkUntilEnd

            // A preview only lists the page and downloads no videos.
            val users = loadCoverUsers(true, currentPage)

            withContext(mainDispatcher) {
                if (users != null) {
                    view?.showCoverUsers(users)
                } else {
                    view?.showNoData()
                }
                view?.showProduct(lureInfo.getProduct())
            }

        }
    }

    override fun refresh() {
        execWorkUntilEnd {
            // From page 1, a full page 2 sets currentPage to 2 and stores it on the cover; a short
            // page leaves it at 1, so the next refresh tries page 2 again.
            val nextPage = currentPage + 1
            val users = loadCoverUsers(false, nextPage)
            if (users != null) {
                currentPage++
                cover?.setFlowPage(currentPage)
            }
            withContext(mainDispatcher) {
                if (users != null) {
                    view?.showCoverUsers(users)
                } else {
                    view?.showNoData()
                }
            }
        }
    }

    override fun switchToWheel() {
        launchUntilEnd(false) { storageContext ->
            val count = storageContext.storage.getInt("model_lure_dialog_wheel_switch", 0) + 1
            storageContext.storage.put("model_lure_dialog_wheel_switch", count)

            withContext(mainDispatcher) {
                // only every other switch shows the wheel
                if (count.rem(2) != 0) {
                    view?.showWheel()
                }
            }
        }
    }

    override fun close() {
        // Whenever onException is called, the view is still closed after the default handling.
        launchUntilEnd(background = false, listener = object : ExecPresenter.DefaultCoroutineScopeExcetionListener() {
            override fun onException(source: Exception, error: LocaleException) {
                super.onException(source, error)
                view?.onClose()
            }
        }) { storageContext ->
            val count = storageContext.storage.getInt("model_lure_dialog_wheel_click", 0) + 1
            storageContext.storage.put("model_lure_dialog_wheel_click", count)

            withContext(mainDispatcher) {
                LogUtil.log("lure_dialog", "" + count)
                // an ad is shown on every other close
                if (count.rem(2) != 0) {
                    HellowAdManager.getInstance().showAd(context, 63, null)
                }

                view?.onClose()
            }
        }
    }
}
