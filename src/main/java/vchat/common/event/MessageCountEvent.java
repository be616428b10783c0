package vchat.common.event;

/**
 * The unread message count changed. The constructor ignores its argument, so only the type tells
 * listeners anything.
 */
public class MessageCountEvent {
    /**
     * The count is not stored, so subscribers must read it elsewhere.
     */
    public MessageCountEvent(int count) {
    }
}
