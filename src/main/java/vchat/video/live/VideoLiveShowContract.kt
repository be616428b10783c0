/*
 * Sets the contract between the live-show screen and its presenter. The view side takes callbacks
 * for balance, call state, timer ticks, coin items, price, follow changes, user clicks, messages,
 * stream changes and the host leaving. The presenter side requires loading VIP data, first and
 * next pages, autoplay control and release.
 */
package vchat.video.live

import vchat.common.greendao.user.UserBase
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.video.club.VideoClubContract
import vchat.video.v2.FaceVideo2Contract

interface VideoLiveShowContract {

    interface View : ForegroundView {

        fun onBalanceChanged(balance: Long)

        fun onCallStateChanged(
            isCalling: Boolean, master: UserBase?, duration: Long, balance: Long
        )

        /**
         * @param duration 通话经过的时间
         * @param time 剩余的时间
         */
        fun onTimerTick(duration: Long, time: Long)

        fun showCoinItems(coins: MutableList<VideoClubContract.CoinItem>)

        fun onPriceLoaded(price: Long)

        fun onBindMaster(view: android.view.View)

        fun onRefreshDone()

        fun onFollowChanged(followed: Boolean, master: UserBase)

        /**
         * isMaster tells the view whether the clicked user is the master rather than another user.
         */
        fun onUserClicked(followed: Boolean, user: UserBase, view: android.view.View, isMaster: Boolean)

        fun showEmpty()

        fun onMessageReceived(msg: FaceVideo2Contract.MessageData)

        fun onStreamChanged(hasStream: Boolean, user: UserBase)

        fun onHostLeft()
    }

    /**
     * The presenter is typed on a nullable View, so implementations must allow for it being
     * absent.
     */
    abstract class Presenter : ForegroundPresenter<View?>() {

        abstract fun loadVip()

        abstract fun release()

        abstract fun loadInitial()

        abstract fun loadNextPage()

        abstract fun setAutoPlay(autoPlay: Boolean)
    }
}
