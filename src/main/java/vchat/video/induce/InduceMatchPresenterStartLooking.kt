/*
 * Starts the looking phase of the induce-match screen, from the presenter's cache or, when none is
 * held, from the server's video list. A cache with matches left switches the view to looking mode.
 * With no matches left, only a non-VIP user gets a result: the preview is turned off and the view
 * shows the current match with the become-VIP prompt, while a VIP user gets no change here. A
 * non-empty server list is cached before looking starts, and an empty or null list falls back to
 * countdown mode. View and presenter calls run on ExecPresenter.mainDispatcher.
 */
package vchat.video.induce

import com.blankj.utilcode.util.ScreenUtils
import com.kevin.core.http.net.RestClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import vchat.common.agora.LocalPreviewManager
import vchat.common.entity.InduceMatch
import vchat.common.entity.response.InduceMatchResponse
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext

internal class InduceMatchPresenterStartLooking(
        private val presenter: InduceMatchPresenter) {
    suspend operator fun invoke(scope: CoroutineScope, storageContext: StorageContext) {
        if (presenter.cache != null) {
            presenter.cache?.run {
                if (presenter.hasNoMoreMatches(this)) {
                    val info = presenter.vipInfo
                    if (info != null && !info.isVip) {
                        // Preview and call status are changed before switching to the main
                        // dispatcher, so they are already off when the view is updated.
                        LocalPreviewManager.getInstance().enablePreview(false)
                        presenter.setCallStatus(false)
                        withContext(ExecPresenter.mainDispatcher) {
                            val match = presenter.cache!!.findMatch()
                            presenter.view?.updateProgressBar(ScreenUtils.getScreenWidth() * 1L)
                            presenter.view?.showRunningMode(match)
                            presenter.view?.attachLocalPreview()
                            // callPending is set before the become-VIP prompt is shown, so the
                            // pending state is in place when that prompt appears.
                            presenter.callPending = true
                            presenter.view?.showBecomeVipMode(match)
                        }
                    }
                } else {
                    withContext(ExecPresenter.mainDispatcher) {
                        presenter.view?.showLookingMode()
                        presenter.startLooking()
                    }
                }
            }
        } else {
            val response: InduceMatchResponse = RestClient.builder().apply {
                url("/xchat/user/userApi/HiyooGetVideoList")
            }.build(InduceMatchResponse::class.java).request()
            // Both a null list and an empty list skip this block and take the countdown path
            // below.
            if (response.getList() != null && response.getList()!!.size > 0) {
                presenter.cacheResponse(response)
                withContext(ExecPresenter.mainDispatcher) {
                    presenter.view?.showLookingMode()
                    presenter.startLooking()
                }
                // This return keeps the countdown below from also starting after looking has
                // begun.
                return
            }
            withContext(ExecPresenter.mainDispatcher) {
                presenter.setCallStatus(false)
                presenter.view?.showCountDownMode()
                presenter.startCountDown()
            }
        }
    }

    private fun InduceMatchPresenter.Data.findMatch(): InduceMatch {
        // A negative currentIndex maps to the first entry, so -1 gives index 0 and 2 gives index
        // 2. The list is asserted non-null, and an index past the end of the list throws.
        return this.list!![if (currentIndex >= 0) currentIndex else 0]
    }

}
