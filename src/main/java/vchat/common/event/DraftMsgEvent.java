package vchat.common.event;

/**
 * The draft of the conversation with targetId changed.
 */
public class DraftMsgEvent {
    /**
     * Final and set by the constructor, so the target cannot change after posting.
     */
    public final String targetId;

    public DraftMsgEvent(String targetId) {
        this.targetId = targetId;
    }
}
