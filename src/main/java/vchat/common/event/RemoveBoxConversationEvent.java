package vchat.common.event;

/**
 * A conversation was removed from the conversation box.
 */
public class RemoveBoxConversationEvent {
    private String targetId;

    /**
     * Set the removed conversation's id before posting the event.
     */
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}
