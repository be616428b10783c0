/*
 * Loads a room's coin list for an optional target user inside launchExec, then switches to the
 * main dispatcher to give the view either the list or a network error.
 */
package vchat.faceme.message.room

import com.kevin.core.utils.LogUtil

import kotlinx.coroutines.withContext

import vchat.common.mvp.ExecPresenter
import vchat.common.voice.RoomInfo

class RoomCoinListPresenter(val targetUserId: Long?) : RoomCoinListContract.Presenter() {

    override fun fetchList(info: RoomInfo) {
        launchExec(false) {
            try {
                val coinList = info.getCoinList(targetUserId)
                // all is true only when no target user was given, and the result is dropped if
                // view is null.
                withContext(ExecPresenter.mainDispatcher) { view?.showCoinList(coinList, targetUserId == null) }
            } catch (e: Exception) {
                LogUtil.e("jdoe", "[catch]", e)
                withContext(ExecPresenter.mainDispatcher) { view?.showNetError() }
            }
        }
    }
}
