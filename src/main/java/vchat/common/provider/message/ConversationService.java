package vchat.common.provider.message;

import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.DisplayConversation.DisplayConversationType;
import vchat.common.provider.contacts.UserStore;

/**
 * Conversations addressed by the other user's id rather than their RongCloud id.
 */
public class ConversationService {

    /**
     * Deletes the conversation with the user (and its messages). The type is read as
     * DisplayConversationType.setValue does, so an unknown value means a private conversation. A
     * user not stored locally has no conversation to delete.
     */
    public void deleteConversation(long userId, int conversationType) {
        // The user must be stored locally and have a RongCloud id, because the IM layer finds
        // conversations by that id. Otherwise nothing is deleted.
        UserBase user = UserStore.of(null).get(userId);
        if (user != null && user.getRyId() != null) {
            IMessageProvider.deleteConversation(DisplayConversationType.setValue(conversationType), user.getRyId());
        }
    }
}
