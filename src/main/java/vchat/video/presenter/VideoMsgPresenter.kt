/*
 * Converts IM display messages for the current call peer into the four in-call message kinds,
 * forwards them to the video view, and sends text and effect messages to that peer. toMessageData
 * is the single mapping: in the receive direction, text becomes type 0 and gifts type 2; in any
 * other direction, text becomes type 1 and gifts type 3; other content gives null.
 * onMessageReceived and the send callback both pass messages through it before showing them, and
 * onMessageReceived also uses the gift type to show effects and set the count. Gift lists are
 * fetched over REST and handed to the view on the main dispatcher.
 */
package vchat.video.presenter

import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.withContext
import vchat.common.constant.Values
import vchat.common.entity.GiftBean
import vchat.common.entity.response.GiftToolsResponse
import vchat.common.event.GetMessageEvent
import vchat.common.greendao.im.ImGiftBean
import vchat.common.greendao.im.ImTextBean
import vchat.common.greendao.user.User
import vchat.common.greendao.user.UserBase
import vchat.common.im.RongyunUtily
import vchat.common.im.bean.DisplayMessage
import vchat.common.mvp.ExecPresenter
import vchat.common.provider.ProviderFactory
import vchat.common.provider.message.IMessageSenderProvider
import vchat.video.contract.VideoMsgContract
import vchat.video.v2.FaceVideo2Contract

/**
 * 视频通话 - 文字互动
 */
class VideoMsgPresenter : VideoMsgContract.Presenter() {

    /**
     * Set once in init from ProviderFactory; if the factory returns null, effect messages are
     * skipped.
     */
    private var messageSender: IMessageSenderProvider? = null

    init {
        messageSender = ProviderFactory.getInstance().getMessageSenderProvider()
    }

    /**
     * Example: a received ImGiftBean with price 50 yields type 2, whose giftIn carries the
     * sender's userInfo and a GiftBean with price 50; the same gift sent by this user yields type
     * 3, whose giftOut names sendToContact as the recipient.
     */
    fun toMessageData(message: DisplayMessage): FaceVideo2Contract.MessageData? {
        if (message.messageDirection == DisplayMessage.DisplayMessageDirection.RECEIVE) {
            if (message.content is ImTextBean) {
                val textMessage = message.content as ImTextBean
                //类型0：收到的文字
                return FaceVideo2Contract.MessageData(message.messageId, 0,
                        message = FaceVideo2Contract.MessageIn(message.userInfo, textMessage.content))
            } else if (message.content is ImGiftBean) {
                val imGiftBean = message.content as ImGiftBean
                // Only the id, effect URL, price and name are copied into the GiftBean; its other
                // fields stay as GiftBean() constructs them.
                val giftBean = GiftBean()
                giftBean.id = imGiftBean.giftId
                giftBean.effectUrl = imGiftBean.effectUrl
                giftBean.giftPrice = imGiftBean.price
                giftBean.gitfName = imGiftBean.giftName
                //类型2：收到的礼物
                return FaceVideo2Contract.MessageData(message.messageId, 2,
                        giftIn = FaceVideo2Contract.MessageGiftIn(message.userInfo, giftBean))
            }
        } else {
            if (message.content is ImTextBean) {
                val textMessage = message.content as ImTextBean
                //类型1：发出的文字
                return FaceVideo2Contract.MessageData(message.messageId, 1,
                        messageOut = FaceVideo2Contract.MessageOut(User.createOwner(), textMessage.content))
            } else if (message.content is ImGiftBean) {
                val imGiftBean = message.content as ImGiftBean
                val giftBean = GiftBean()
                giftBean.id = imGiftBean.giftId
                giftBean.effectUrl = imGiftBean.effectUrl
                giftBean.giftPrice = imGiftBean.price
                giftBean.gitfName = imGiftBean.giftName
                //类型3：发出的礼物
                return FaceVideo2Contract.MessageData(message.messageId, 3,
                        giftOut = FaceVideo2Contract.MessageGiftOut(imGiftBean.sendToContact, giftBean))

            }
        }
        return null
    }

    override fun loadGiftTools(type: Int) {//获取礼物
        launchExec(false) {
            val response = RestClient.builder()
                    .url("/xchat/common/commonApi/GetGiftTools")
                    .params("type", type)
                    .build(GiftToolsResponse::class.java)
                    .request() as GiftToolsResponse?
            withContext(ExecPresenter.mainDispatcher) {
                // A null response is passed to showGifts as a null list.
                view?.showGifts(response?.list)
            }
        }
    }

    override fun onMessageReceived(event: GetMessageEvent, toUserBase: UserBase?) {
        LogUtil.log("mira_video", "$event${event.message.toString()}")
        val msg = event.message
        // Without a peer ryId no message can be matched, so the event is ignored.
        if (toUserBase?.ryId == null) {
            return
        }
        // A message is shown only when its targetId equals the peer's ryId and the event reports a
        // leftCount() above 0.
        if (toUserBase.ryId!! == msg.targetId && event.leftCount() > 0) {
            val messageData = toMessageData(msg)
            if (messageData != null) {
                //展示消息
                if (isViewAttached) {
                    view.showMessage(messageData)
                }
                //礼物特效显示
                if (messageData.type == 2) {
                    // For a received gift, the price goes to setMessageCount and a non-empty
                    // effect URL goes to showMessageText; a sent gift shows only its effect.
                    val giftPrice = messageData.giftIn?.gift?.giftPrice
                    if (giftPrice != null) {
                        view?.setMessageCount(giftPrice)
                    }
                    if (!messageData.giftIn?.gift?.effectUrl.isNullOrEmpty()) {
                        // The isNullOrEmpty check just above makes these two !! assertions hold
                        // for the same message.
                        view?.showMessageText(messageData.giftIn?.gift!!.effectUrl!!)
                    }
                } else if (messageData.type == 3) {
                    if (!messageData.giftOut?.gift?.effectUrl.isNullOrEmpty()) {
                        view?.showMessageText(messageData.giftOut?.gift!!.effectUrl!!)
                    }
                }
            }
        }
    }

    override fun sendEffectMessage(targetId: String, targetBean: UserBase, imageUrl: String, effectUrl: String) {
        // targetId and targetBean name the recipient; imageUrl and effectUrl are passed to
        // sendEffect unchanged.
        messageSender?.sendEffect(targetId, targetBean, imageUrl, effectUrl)
    }

    override fun sendFreeMsg(text: String, targetId: String, targetBean: UserBase) {
        // The callback is tied to targetId, so only a result for this peer is echoed to the view.
        ProviderFactory.getInstance().getMessageSenderProvider().sendTextMessage(Values.CONVERSATION_PRIVATE, targetId, targetBean, text, SendFreeMsgCallback(targetId))
    }

    /** Shows an in-call text once the IM has sent it to the peer (targetId); a failure is logged. */
    inner class SendFreeMsgCallback(private val targetId: String) : RongyunUtily.RongMessageCallback<DisplayMessage> {
        override fun onSuccess(t: DisplayMessage) {
            // A result for a different targetId, or one that arrives after the view has detached,
            // is not shown.
            if (t.targetId == targetId && isViewAttached) {
                toMessageData(t)?.let { view.showMessage(it) }
            }
        }

        override fun onError2(t: DisplayMessage, errorCode: Any?) {
            // A failed send is only logged; nothing is shown in the view.
            LogUtil.log("mira_video", "send to $targetId failed: $errorCode")
        }

        override fun onAttached(t: DisplayMessage) {
        }
    }

}
