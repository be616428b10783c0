/*
 * Pairs the coin list view with its presenter: fetchList loads a room's list, and the view
 * receives showCoinList or showNetError.
 */
package vchat.faceme.message.room

import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.voice.CoinList
import vchat.common.voice.RoomInfo

interface RoomCoinListContract {
    interface View : ForegroundView {
        fun showCoinList(list: CoinList, all: Boolean)
        fun showNetError()
    }

    abstract class Presenter : ForegroundPresenter<RoomCoinListContract.View>() {
        abstract fun fetchList(info : RoomInfo)
    }
}
