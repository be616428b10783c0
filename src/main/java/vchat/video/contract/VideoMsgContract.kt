package vchat.video.contract

import java.util.ArrayList

import vchat.common.entity.GiftBean
import vchat.common.mvp.ForegroundView
import vchat.video.v2.FaceVideo2Contract.MessageData

interface VideoMsgContract {

    interface View : ForegroundView {

        /**
         * The list may be null, so implementations must handle a missing gift list as well as an
         * empty one.
         */
        fun showGifts(gifts: ArrayList<GiftBean>?)

        fun setMessageCount(count: Int)

        fun showMessage(message: MessageData)

        fun showMessageText(text: String)

    }

}
