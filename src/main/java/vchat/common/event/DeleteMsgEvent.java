package vchat.common.event;

/**
 * A message of the conversation with targetId was deleted.
 */
public class DeleteMsgEvent {
    /**
     * Null until setTargetId is called; set it before posting.
     */
    private String targetId;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}
