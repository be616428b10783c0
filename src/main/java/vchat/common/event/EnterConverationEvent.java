package vchat.common.event;

/**
 * A conversation screen opened for targetId.
 */
public class EnterConverationEvent {
    /**
     * Null until setTargetId is called before the event is posted.
     */
    private String targetId;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}
