/*
 * Sends a message through RongyunUtily.sendFailedMessage. On success it posts the resulting
 * DisplayMessage as a SendMessageEvent on the default EventBus, then passes it to the optional
 * insert callback.
 */
package vchat.common.im;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;

import org.greenrobot.eventbus.EventBus;

import vchat.common.event.SendMessageEvent;
import vchat.common.greendao.im.MessageExtra;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;

public class StrangerChatManager {
    public interface IInsertFakeMessage {
        void onInserted(DisplayMessage message);
    }

    /**
     * 发送消息
     * @param conversationType
     * @param userId
     * @param content
     * @param extra
     * @param insertCallback
     */
    public static void sendMessage(int conversationType, String userId, MessageContent content, MessageExtra extra, IInsertFakeMessage insertCallback) {

        // Converts the int conversation type to the DisplayConversationType that sendFailedMessage
        // expects.
        DisplayConversation.DisplayConversationType displayConversationType = DisplayConversation.DisplayConversationType.setValue(conversationType);

        RongyunUtily.getInstance().sendFailedMessage(userId, content, extra, displayConversationType, new RongyunUtily.RongResultCallBack<DisplayMessage>() {
            @Override
            public void onSuccess(DisplayMessage displayMessage) {
                SendMessageEvent event = new SendMessageEvent();
                event.message = displayMessage;
                EventBus.getDefault().post(event);
                // The event is posted first; the callback runs afterwards, and only if one was
                // given.
                if (insertCallback != null) {
                    insertCallback.onInserted(displayMessage);
                }
            }

            // On error, nothing is posted and the insert callback is not called.
            @Override
            public void onError(RongIMClient.ErrorCode e) {

            }
        });
    }

}
