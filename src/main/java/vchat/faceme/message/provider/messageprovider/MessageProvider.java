/*
 * Acts as the message module's routed service, turning calls from other modules into event-bus
 * posts and conversation loads. deleteFriend only posts a DeleteFriendEvent carrying the user id.
 * The three send methods differ only in the conversation type they pick. Each one hands that type
 * and the id to sendConversationMessage, which asks RongyunUtily to load the conversation and
 * posts a refreshing GetMessageEvent on success. Each then asks RongyunUtily to refresh the same
 * conversation.
 */
package vchat.faceme.message.provider.messageprovider;

import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;

import org.greenrobot.eventbus.EventBus;

import vchat.common.event.DeleteFriendEvent;
import vchat.common.event.GetMessageEvent;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.provider.message.IMessageProvider;

/**
 * 消息模块提供的服务
 */

@Route(path = "/message/model/handle")
public class MessageProvider implements IMessageProvider {


    /**
     * 删除好友
     */
    @Override
    public void deleteFriend(long id) {
        // Nothing is removed here; the id only reaches code subscribed to DeleteFriendEvent on the
        // default bus.
        DeleteFriendEvent deleteFriendEvent = new DeleteFriendEvent();
        deleteFriendEvent.setUserId(id);
        EventBus.getDefault().post(deleteFriendEvent);
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public String getConversationName() {
        return ConversationProvider.getInstance().getConversationName();
    }

    @Override
    public void sendSystemMessage(String id) {
        DisplayConversation.DisplayConversationType ambientConversation = DisplayConversation.DisplayConversationType.SYSTEM;
        sendConversationMessage(ambientConversation, id);
        // refreshConversation runs right after loadConversation is started, not from its success
        // callback, so it does not wait for the load result.
        RongyunUtily.getInstance().refreshConversation(ambientConversation, id);
    }

    @Override
    public void sendPrivateMessage(String id) {
        DisplayConversation.DisplayConversationType ambientConversation = DisplayConversation.DisplayConversationType.PRIVATE;
        sendConversationMessage(ambientConversation, id);
        RongyunUtily.getInstance().refreshConversation(ambientConversation, id);
    }

    @Override
    public void sendGroupMessage(String id) {
        DisplayConversation.DisplayConversationType ambientConversation = DisplayConversation.DisplayConversationType.GROUP;
        sendConversationMessage(ambientConversation, id);
        RongyunUtily.getInstance().refreshConversation(ambientConversation, id);
    }


    public void sendConversationMessage(DisplayConversation.DisplayConversationType ambientConversation, String id) {
        // Only success is reported: the GetMessageEvent carries refresh set to true and the
        // caller's target id. Errors and onAttached are ignored, so a failed load posts nothing.
        RongyunUtily.getInstance().loadConversation(ambientConversation, id, new RongyunUtily.RongMessageCallback() {
            @Override
            public void onSuccess(Object s) {
                GetMessageEvent event = new GetMessageEvent();
                event.refresh = true;
                event.setTargetId(id);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError2(Object o, Object errorCode) {

            }

            @Override
            public void onAttached(Object o) {

            }
        });
    }
}
