package vchat.common.event;

/**
 * A group chat was created.
 */
public class GroupChatInfoCreateEvent {
}
