/*
 * Moves the induce flow to the next cached match after turning off local preview. When
 * hasNoMoreMatches reports the list used up, a non-VIP user gets the data step; any other user
 * stops running, gets the restart step and ends the preview session. Otherwise the next match is
 * saved and then shown. Each UI step runs on ExecPresenter.mainDispatcher.
 */
package vchat.video.induce

import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import vchat.common.agora.LocalPreviewManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext

internal suspend fun InduceMatchPresenter.nextUser(scope: CoroutineScope, storage: StorageContext) {
    LocalPreviewManager.getInstance().enablePreview(false)
    val cache = this.cache
    if (cache == null) {
        LogUtil.log("dev_induce", "cache 空的")
        return
    }
    LogUtil.log("dev_induce", "总共 ${cache.list!!.size}条 当前：${cache.currentIndex}条")
    if (hasNoMoreMatches(cache)) {
        // A null vipInfo fails this check, so it takes the VIP branch.
        if (vipInfo != null && !(vipInfo!!.isVip)) {
            LogUtil.log("dev_induce", "次数用完了，不是vip")
            setCallStatus(false)
            val handled = withContext(ExecPresenter.mainDispatcher) {
                NextUserDataLambda(cache, this@nextUser)()
            }
            // a null result from the main-thread step is logged like a missing cache
            if (handled == null) {
                LogUtil.log("dev_induce", "cache 空的")
            }
        } else {
            running = false

            setCallStatus(false)
            LogUtil.log("dev_induce", "次数用完了，是vip，跳到倒计时")
            withContext(ExecPresenter.mainDispatcher) {
                NextUserRestartLambda(this@nextUser)()
            }

            // Runs only after the main-thread restart step has returned.
            stopPreviewSession()
        }
    } else {
        callCount = callCount + 1
        // The index is advanced before the read, so a currentIndex of 2 shows list[3].
        cache.currentIndex++
        val match = cache.list!![cache.currentIndex]
        LogUtil.log("dev_induce", "去下一个")
        // Saved after advancing, so the stored index matches the match about to be shown.
        saveCache(cache)
        val shown = withContext(ExecPresenter.mainDispatcher) {
            NextUserShowLambda(match, this@nextUser)()
        }
        // a null result from the main-thread step is logged like a missing cache
        if (shown == null) {
            LogUtil.log("dev_induce", "cache 空的")
        }
    }
}
