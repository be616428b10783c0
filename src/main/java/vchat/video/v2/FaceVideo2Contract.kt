package vchat.video.v2

import vchat.common.call.CallManager
import vchat.common.entity.GiftBean
import vchat.common.greendao.user.UserBase
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView

/**
 * The 1-to-1 voice / video call screen (/video/face_video_v2): the call itself is
 * CallManager.getCallOperator(); the presenter rings, joins the channel, starts the media and
 * charges the caller per minute, the view shows it.
 */
interface FaceVideo2Contract {

    interface View : ForegroundView {

        /**
         * The call is over for this screen (ended, refused, failed or closed by the other side):
         * the screen closes. operated is true when it ran to its end (the host's clip played out).
         */
        fun onCallOperated(operated: Boolean, operator: CallManager.CallOperator?)

        /** The own camera's view; android.view.View, since View names this contract's view. */
        fun onBindLocaleView(localView: android.view.View)

        /** The other side's video, or the host's recorded clip. */
        fun onBindRemoveView(remoteView: android.view.View)

        /** Who the call is with and what a minute of it costs (0: free). */
        fun showInvite(isVoice: Boolean, toUser: UserBase, fee: Long, aliveCountdown: Boolean)

        /** Ringing (connected false, incoming or outgoing) or connected. */
        fun updateCallState(connected: Boolean, incoming: Boolean, isVoice: Boolean, chargeNum: Long)

        /** Seconds left of the current free minute. */
        fun showRemainingTime(seconds: Long)

        /** The call has run for duration milliseconds (paid, or not charged to this side). */
        fun showPrice(duration: Long)

        /**
         * Before a paid outgoing call rings: the price a minute, and whether the balance covers
         * it; the user starts the call (Presenter.loadChargeInfo) or drops it.
         */
        fun showFeeDialog(chargeNum: Long, enoughDiamond: Boolean)
    }

    /**
     * Extension functions in FaceVideo2PresenterActions.kt cannot reach the protected view, so
     * attachedView exposes it. It is null with no view attached, so callers use ?.
     */
    abstract class Presenter : ForegroundPresenter<View>() {

        /** The view while one is attached. */
        val attachedView: View?
            get() = view

        /** The callee takes the incoming call. */
        abstract fun acceptCall()

        /** Hangs up or turns down the call. */
        abstract fun refuseCall()

        /** Ends the call because the permissions it needs were not given. */
        abstract fun hangUpCall()

        /** Ends a call nobody took: timeOut when the ring time ran out. */
        abstract fun setMuted(timeOut: Boolean)

        /** Drops a paid call the user cannot or will not pay for. */
        abstract fun switchCamera()

        /** Leaves the channel and drops the engine once the screen goes. */
        abstract fun releaseEngine(noMoney: Boolean?, callOperator: CallManager.CallOperator?)

        /** Starts the screen's call: rings, or first shows the free / fee window. */
        abstract fun setSpeakerOn(fromPmisDialog: Boolean)

        /** Starts ringing the callee of an outgoing call once the fee or free window was shown. */
        abstract fun loadChargeInfo()
    }

    /**
     * One line of the in-call chat. type: 0 text received, 1 text sent, 2 gift received,
     * 3 gift sent; the matching field is set.
     */
    data class MessageData(
        val messageId: Int,
        val type: Int,
        val message: MessageIn? = null,
        val messageOut: MessageOut? = null,
        val giftIn: MessageGiftIn? = null,
        val giftOut: MessageGiftOut? = null
    )

    /**
     * A null user is the own side; the screen then shows its "me" text.
     */
    data class MessageIn(val user: UserBase?, val content: String?)

    data class MessageOut(val user: UserBase?, val content: String?)

    /**
     * gift is required, since the screen reads its name for every gift line.
     */
    data class MessageGiftIn(val user: UserBase?, val gift: GiftBean)

    /**
     * The screen does not read user here: a sent gift is always shown under the own name.
     */
    data class MessageGiftOut(val user: UserBase?, val gift: GiftBean)
}
