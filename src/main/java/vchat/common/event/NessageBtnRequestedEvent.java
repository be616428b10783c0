package vchat.common.event;

/**
 * A friend request was sent from a chat's message button. The constructor ignores the user id;
 * accepted is never set, so it stays false.
 */
public class NessageBtnRequestedEvent {
    private boolean accepted;

    /**
     * The user id is not stored, so subscribers cannot tell which user was asked.
     */
    public NessageBtnRequestedEvent(long userId) {
    }

    public boolean isAccepted() {
        return accepted;
    }
}
