package vchat.video.induce

import vchat.common.entity.InduceCallUser
import vchat.common.entity.InduceMatch
import vchat.common.entity.ProductInfo
import vchat.common.manager.VipManager
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * Contract between the induce-match screen and its presenter.
 */
interface InduceMatchContract {

    interface View : ForegroundView {
        fun showToast(msg: String)
        fun showError()
        fun dismissDialog()

        fun showMatchStart(match: InduceMatch)
        fun showMatchEnd(match: InduceMatch)

        fun showMatching()
        fun hideMatching()
        fun showNoMatch()
        fun showCountdown(time: Int)
        fun setProgress(progress: Float)
        fun showCallWaiting()

        fun showMatchResult(match: InduceMatch)

        fun showCallAccepted(match: InduceMatch)
        fun showCallRejected(match: InduceMatch)
        fun showCallUser(user: InduceCallUser)

        fun updateBalance(balance: Long)
        /**
         * The price is a Long here but an Int in showTimeout, so callers convert per method.
         */
        fun showQuickCharge(product: ProductInfo, price: Long)
        fun hideQuickCharge()
        fun showTimeout(price: Int)

        fun showIdle()
        fun showMatchCancelled(match: InduceMatch)
        fun showLoading()
    }

    /**
     * The presenter drives the View through matching, calling, timeouts and recharge.
     */
    abstract class Presenter : ForegroundPresenter<View>() {

        abstract fun loadRechargeProducts()

        abstract fun requestMatch()
        abstract fun skipMatch()
        abstract fun refreshMatch()
        abstract fun cancelMatch()
        abstract fun onMatchTimeout()
        abstract fun acceptCall()
        abstract fun rejectCall()
        abstract fun endCall()
        abstract fun switchCamera()
        abstract fun setVoiceEnabled(enabled: Boolean)
        abstract fun isMatching(): Boolean
        abstract fun handleVipInfo(vipInfo: VipManager.VipInfo)
        abstract fun reset()
        abstract fun release()
    }

}
