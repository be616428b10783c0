/*
 * Declares the two sides of the induce-match page in the MVP pattern used here. View lists
 * everything the presenter can drive on screen: page modes, counters and the countdown, the
 * progress bar, video and local preview, waiting and result dialogs, payment, and placing a call.
 * Presenter is an abstract ForegroundPresenter bound to that View, and it declares the entry
 * points for the page's flow and lifecycle.
 */
package vchat.video.induce

import vchat.common.entity.InduceCallUser
import vchat.common.entity.InduceMatch
import vchat.common.entity.ProductInfo
import vchat.common.manager.VipManager
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

interface InduceMatchContract {

    interface View : ForegroundView {
        // The page's modes: waiting to start, looking for a host, running through the hosts,
        // and the countdown once the day's hosts are used up.
        fun showStaticMode()
        fun showLookingMode()
        fun showRunningMode(data: InduceMatch)
        fun showCountDownMode()
        fun showBecomeVipMode(data: InduceMatch)

        fun updateWaitingCount(num: Int)
        fun updateLookingCount(num: Int)
        fun stopLookingAnimation()
        /**
         * The countdown is passed in already as text.
         */
        fun updateCountdownTime(time: String)
        /** The runner's width in pixels. */
        fun updateProgressBar(length: Long)

        /**
         * These hooks come in pairs: showVideoPlaying with releaseVideo, and attachLocalPreview
         * with clearLocalPreview.
         */
        fun showVideoPlaying(data: InduceMatch)
        fun releaseVideo()
        fun attachLocalPreview()
        fun clearLocalPreview()

        fun showWaitingDialog(data: InduceMatch)
        /**
         * Takes a Float, the same type that InduceCallWaitingDialog.setProgress accepts.
         */
        fun updateWaitingProgress(progress: Float)
        fun showResultDialog(data: InduceMatch)
        fun dismissResultDialog()
        fun showCallResultDialog(data: InduceMatch)
        fun dismissPartnerResultDialog()

        fun showPayDialog(productInfo: ProductInfo, videoCost: Long)
        fun callUser(user: InduceCallUser)
    }

    abstract class Presenter : ForegroundPresenter<View>() {

        abstract fun start()
        abstract fun startLookingNow()
        abstract fun startRunning()
        abstract fun readyToCall()
        abstract fun exitRunning()
        abstract fun startCallFlow()
        abstract fun isRunning(): Boolean
        abstract fun onVisibleChanged(visible: Boolean)
        abstract fun leaveTab()
        abstract fun onPreviewPause()
        abstract fun markReady()
        abstract fun flushPendingCall()
        abstract fun reset()
        abstract fun updateVipInfo(vipInfo: VipManager.VipInfo)
        abstract fun resumeIfVip()
    }

}
