/*
 * Chooses which start step the induce-match screen runs from VIP info and the cached match data.
 * VIP info comes from VipManager, or from a fetch when none is held yet, and is stored on the
 * presenter; without it InduceMatchPresenterStart3 runs. With it, the cache is loaded. An expired,
 * missing or still-usable cache leads to InduceMatchPresenterStart2, and a cache with no matches
 * left leads to Start3 for VIP users and Start2 for others. Each follow-up step executes on
 * ExecPresenter.mainDispatcher.
 */
package vchat.video.induce

import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import vchat.common.manager.VipManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext

internal class InduceMatchPresenterStart(
        private val presenter: InduceMatchPresenter) {
    suspend operator fun invoke(scope: CoroutineScope, storageContext: StorageContext) {
        LogUtil.info("dev_induce", "start")
        // Nothing may have fetched the VIP state yet when this page opens first; fetch it then.
        presenter.vipInfo = VipManager.getInstance().getVipInfo() ?: VipManager.getInstance().fetchVipInfo()
        if (presenter.vipInfo != null) {
            // The loaded cache is kept on the presenter, so later steps such as the looking step
            // read presenter.cache instead of loading it again.
            presenter.cache = presenter.loadCache()
            val data = presenter.cache
            if (data != null) {
                LogUtil.debug("dev_induce", data.toString())
                if (data.isExpired) {
                    LogUtil.debug("dev_induce", "过期了")
                    // Clearing happens before Start2 runs, so Start2 never sees the expired data
                    // in the cache.
                    presenter.clearCache()
                    withContext(ExecPresenter.mainDispatcher) { InduceMatchPresenterStart2(presenter).execute() }
                } else if (presenter.hasNoMoreMatches(data)) {
                    LogUtil.debug("dev_induce", "次数用完了")
                    // The assertion relies on vipInfo having been checked non-null at the top of
                    // this branch.
                    if (presenter.vipInfo!!.isVip) {
                        withContext(ExecPresenter.mainDispatcher) { InduceMatchPresenterStart3(presenter).execute() }
                    } else {
                        withContext(ExecPresenter.mainDispatcher) { InduceMatchPresenterStart2(presenter).execute() }
                    }
                } else {
                    withContext(ExecPresenter.mainDispatcher) { InduceMatchPresenterStart2(presenter).execute() }
                }
            } else {
                withContext(ExecPresenter.mainDispatcher) { InduceMatchPresenterStart2(presenter).execute() }
            }
        } else {
            LogUtil.debug("dev_induce", "没有vipinfo，我们认为次数用完了")
            withContext(ExecPresenter.mainDispatcher) { InduceMatchPresenterStart3(presenter).execute() }
        }
    }
}
