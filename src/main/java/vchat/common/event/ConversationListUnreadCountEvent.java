package vchat.common.event;

/**
 * The unread count of the conversation list should be recounted.
 */
public class ConversationListUnreadCountEvent {
}
