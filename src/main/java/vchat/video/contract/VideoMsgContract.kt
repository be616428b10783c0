/*
 * Declares the view and presenter pair for in-call messaging and gifts. The presenter side loads
 * gift tools, handles incoming message events and sends effect or free-text messages to a target
 * user. The View declares the callbacks for gift lists, message counts, full messages and plain
 * text.
 */
package vchat.video.contract

import java.util.ArrayList

import vchat.common.entity.GiftBean
import vchat.common.event.GetMessageEvent
import vchat.common.greendao.user.UserBase
import vchat.common.mvp.ForegroundPresenter
import vchat.common.mvp.ForegroundView
import vchat.video.v2.FaceVideo2Contract.MessageData

interface VideoMsgContract {

    interface View : ForegroundView {

        /**
         * The list is nullable, so implementations must handle a missing gift list.
         */
        fun showGifts(gifts: ArrayList<GiftBean>?)

        fun setMessageCount(count: Int)

        /**
         * MessageData comes from FaceVideo2Contract.
         */
        fun showMessage(message: MessageData)

        fun showMessageText(text: String)

    }

    abstract class Presenter : ForegroundPresenter<View>() {

        abstract fun loadGiftTools(type: Int)

        /**
         * toUserBase may be null, so implementations cannot assume a known peer.
         */
        abstract fun onMessageReceived(event: GetMessageEvent, toUserBase: UserBase?)

        abstract fun sendEffectMessage(targetId: String, targetBean: UserBase, imageUrl: String, effectUrl: String)

        abstract fun sendFreeMsg(text: String, targetId: String, targetBean: UserBase)
    }

}
