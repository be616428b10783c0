package vchat.common.provider.message;

import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation.DisplayConversationType;
import vchat.faceme.message.provider.messageprovider.ConversationProvider;

/**
 * What other modules ask of the IM side: which chat is open, and dropping a group's conversation.
 */
public class ImProvider {

    /** The RongCloud id of the conversation on screen, or null when none is open. */
    public String getCurrentChatRyId() {
        // The provider is asked on every call, so the answer follows the screen as it changes.
        return ConversationProvider.getInstance().getCurrentTargetId();
    }

    /** Takes the group's conversation off the list (its messages stay). */
    public void removeGroupConversation(String rongyunGroupId) {
        // The callback is null, so a failed removal is not reported here.
        RongyunUtily.getInstance().removeConversation2(DisplayConversationType.GROUP, rongyunGroupId, null);
    }
}
