package vchat.common.provider.message;

import com.alibaba.android.arouter.facade.template.IProvider;

import vchat.common.greendao.user.UserBase;
import vchat.common.im.ImMessageUtily;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation.DisplayConversationType;

/**
 * The message module's service (route /message/model/handle, MessageProvider): friend removal,
 * reloading a conversation, and sending or deleting conversations for other modules. The sending
 * and deleting work is the same for every implementation and goes straight to the IM layer, so it
 * is written here once.
 */
public interface IMessageProvider extends IProvider {

    void deleteFriend(long id);

    String getConversationName();

    void sendSystemMessage(String id);

    void sendPrivateMessage(String id);

    void sendGroupMessage(String id);

    /** Sends a text to targetId in a conversation of the given type (Values.CONVERSATION_*). */
    default void sendMessage(int conversationType, String targetId, UserBase target, String text) {
        // The callback is null, so the caller is not told whether the send succeeded.
        ImMessageUtily.getInstance().sendTextMessage(conversationType, target, targetId, text, null);
    }

    default void deletePrivateConversation(String targetId) {
        // Each of these three helpers fixes the type, so callers pass only the RongCloud target
        // id.
        deleteConversation(DisplayConversationType.PRIVATE, targetId);
    }

    default void deleteSystemConversation(String targetId) {
        deleteConversation(DisplayConversationType.SYSTEM, targetId);
    }

    /** Any conversation that is neither private nor system: a group. */
    default void deleteOtherConversation(String targetId) {
        deleteConversation(DisplayConversationType.GROUP, targetId);
    }

    /** Drops the conversation's messages and then the conversation itself. */
    static void deleteConversation(DisplayConversationType type, String targetId) {
        // Messages are cleared before the conversation is removed, with the same type and target
        // both times. Removal reports nothing back, since its callback is null.
        RongyunUtily.getInstance().clearMessages2(type, targetId);
        RongyunUtily.getInstance().removeConversation2(type, targetId, null);
    }
}
