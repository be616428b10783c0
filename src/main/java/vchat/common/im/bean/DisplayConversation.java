package vchat.common.im.bean;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import vchat.common.greendao.user.UserBase;
import vchat.common.model.GroupChatInfo;

/**
 * The app's copy of a RongCloud Conversation for the conversation list: the library's fields, the
 * latest message as a DisplayMessage, and the user or group the row is drawn for. Special rows
 * (lounge, visitors, video date) are subclasses with no library conversation behind them.
 */
public class DisplayConversation {

    /**
     * Same values as the library's Conversation.ConversationType.
     */
    public enum DisplayConversationType {
        /**
         * The numbers must match the library's ConversationType values, since obain maps by
         * number.
         */
        PRIVATE(1), GROUP(3), CHATROOM(4), SYSTEM(6);

        private int value;

        DisplayConversationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values give PRIVATE, as the library does.
         */
        public static DisplayConversationType setValue(int value) {
            for (DisplayConversationType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // Also the result for the library's types that have no entry here.
            return PRIVATE;
        }
    }

    private DisplayConversationType conversationType;
    private String targetId;
    private int unreadMessageCount;
    private String senderUserId;
    private long sentTime;
    private long receivedTime;
    private DisplayMessage message;
    private UserBase conversationUser;
    private UserBase messageUser;
    private GroupChatInfo group;

    /**
     * For the special rows, which have no library conversation behind them.
     */
    public DisplayConversation() {
    }

    /**
     * Copies the conversation; its latest message, when there is one, becomes a DisplayMessage
     * with the conversation's latest message id, sender, times and states.
     */
    public static DisplayConversation obain(Conversation conversation) {
        DisplayConversation displayConversation = new DisplayConversation();
        // A null library type leaves conversationType null, not PRIVATE.
        if (conversation.getConversationType() != null) {
            displayConversation.conversationType = DisplayConversationType.setValue(conversation.getConversationType().getValue());
        }
        displayConversation.targetId = conversation.getTargetId();
        displayConversation.unreadMessageCount = conversation.getUnreadMessageCount();
        displayConversation.senderUserId = conversation.getSenderUserId();
        displayConversation.sentTime = conversation.getSentTime();
        displayConversation.receivedTime = conversation.getReceivedTime();
        if (conversation.getLatestMessage() != null) {
            // The content alone carries no ids or times, so the conversation's fields are copied
            // into the rebuilt message.
            Message latest = Message.obtain(conversation.getTargetId(), conversation.getConversationType(), conversation.getLatestMessage());
            // The message's id, sender and times all come from the conversation's latest-message
            // data.
            latest.setMessageId(conversation.getLatestMessageId());
            latest.setSenderUserId(conversation.getSenderUserId());
            latest.setSentTime(conversation.getSentTime());
            latest.setReceivedTime(conversation.getReceivedTime());
            latest.setObjectName(conversation.getObjectName());
            // A null state is not set, so the Message keeps its own default.
            if (conversation.getSentStatus() != null) {
                latest.setSentStatus(conversation.getSentStatus());
            }
            if (conversation.getReceivedStatus() != null) {
                latest.setReceivedStatus(conversation.getReceivedStatus());
            }
            // Without a latest message, message stays null.
            displayConversation.message = DisplayMessage.obain(latest);
        }
        return displayConversation;
    }

    public DisplayConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public DisplayMessage getMessage() {
        return message;
    }

    public void setMessage(DisplayMessage message) {
        this.message = message;
    }

    /** The peer of a private or system conversation. */
    public UserBase getConversationUser() {
        return conversationUser;
    }

    public void setConversationUser(UserBase conversationUser) {
        // obain leaves conversationUser, messageUser and group null; only these setters fill them.
        this.conversationUser = conversationUser;
    }

    /** The author of the latest message. */
    public UserBase getMessageUser() {
        return messageUser;
    }

    public void setMessageUser(UserBase messageUser) {
        this.messageUser = messageUser;
    }

    public GroupChatInfo getGroup() {
        return group;
    }

    public void setGroup(GroupChatInfo group) {
        this.group = group;
    }
}
