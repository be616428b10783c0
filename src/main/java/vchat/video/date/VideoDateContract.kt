/*
 * Declares the contract for a matched video date. The View is given the matched, local and remote
 * users and separate local and remote views to bind. It also receives timer, stage, round-time,
 * tip and voice-status updates, plus call start, remote hangup and finish signals.
 */
package vchat.video.date

import vchat.common.entity.VideoMatchUser
import vchat.common.greendao.user.UserBase
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.common.video.VideoMatchManager

/**
 * 动态匹配
 *
 */
interface VideoDateContract {

    interface View : ForegroundView {

        fun showMatchUser(user: VideoMatchUser)

        fun showLocalUser(user: UserBase)

        fun showRemoteUser(user: UserBase)

        fun onRemoteHangup()

        /**
         * The fully qualified android.view.View avoids the name clash with this View interface.
         */
        fun onBindLocaleView(localView: android.view.View)

        fun onBindRemoveView(remoteView: android.view.View)

        fun startVideoCall()

        fun finishDate()

        /**
         * current is nullable, so implementations must handle calls with no current value.
         */
        fun updateTimer(time: Long, current: Long?)

        fun setDateStage(stage: Int)

        fun showTip(tip: String)

        fun updateVoiceStatus(status: VideoMatchManager.VoiceStatus)

        fun showRoundTime(sec : Int)
    }

    /**
     * Declares no members of its own, so every presenter method comes from ForegroundPresenter.
     */
    abstract class Presenter : ForegroundPresenter<View>()
}
