package vchat.faceme.message.provider.messageprovider;

import java.util.List;

import vchat.common.greendao.user.UserBase;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayConversation.DisplayConversationType;
import vchat.common.model.GroupChatInfo;
import vchat.common.provider.ProviderFactory;

/**
 * What the message screens tell the rest of the app about themselves: the conversation on screen
 * (its RongCloud target id while the chat is started, null otherwise), whether the conversation
 * list last shown had any entry, and whether the chat input holds text.
 */
public class ConversationProvider {

    /**
     * The fields are volatile so a write on one thread is seen by readers on others. Pairs of
     * fields are not updated together atomically.
     */
    private static final ConversationProvider INSTANCE = new ConversationProvider();

    private volatile String currentTargetId;
    private volatile boolean conversationClosed = true;
    private volatile boolean hasConversations;
    /**
     * Until the input reports, hasInputText is false.
     */
    private volatile boolean inputEmpty = true;

    public static ConversationProvider getInstance() {
        return INSTANCE;
    }

    /** Set when a chat screen starts (its target), null when it stops. */
    public void setCurrentTargetId(String targetId) {
        currentTargetId = targetId;
        // A null target leaves conversationClosed as it was. Only setConversationClosed(true)
        // marks the chat closed.
        if (targetId != null) {
            conversationClosed = false;
        }
    }

    public String getCurrentTargetId() {
        return currentTargetId;
    }

    /** Set when the chat screen is destroyed. */
    public void setConversationClosed(boolean closed) {
        conversationClosed = closed;
        // Closing also clears the target. Passing false leaves the target as it is.
        if (closed) {
            currentTargetId = null;
        }
    }

    public void setHasConversations(boolean hasConversations) {
        this.hasConversations = hasConversations;
    }

    public boolean hasConversations() {
        return hasConversations;
    }

    /** The chat input reports whether it is empty after every change. */
    public void setInputEmpty(boolean inputEmpty) {
        this.inputEmpty = inputEmpty;
    }

    public boolean hasInputText() {
        return !inputEmpty;
    }

    /**
     * The name of the conversation on screen: the stored user's name for a private chat, the
     * group's name for a group chat; null when no chat is open or the target is unknown.
     */
    public String getConversationName() {
        // The target is read once so a concurrent close cannot change it between the check and the
        // lookups.
        String targetId = currentTargetId;
        if (targetId == null || conversationClosed) {
            return null;
        }
        // A stored user wins. A target that matches both a user and a group gives the user's name.
        UserBase user = ProviderFactory.getInstance().getRelationProvider().getUserByRyId(targetId);
        if (user != null) {
            return user.getShowNickname();
        }
        GroupChatInfo<?> group = ProviderFactory.getInstance().getGroupChatProvider().getGroupChatInfo(null, targetId, 0);
        return group == null ? null : group.getDisplayName();
    }

    /** Whether any private or system conversation has unread messages. */
    public boolean hasUnreadMessages() {
        // Group conversations are not counted. A null list means no unread messages.
        List<DisplayConversation> conversations = RongyunUtily.getInstance().getConversationListSync(
                DisplayConversationType.PRIVATE, DisplayConversationType.SYSTEM);
        if (conversations != null) {
            for (DisplayConversation conversation : conversations) {
                if (conversation.getUnreadMessageCount() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
