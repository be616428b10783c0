package vchat.common.event;

/**
 * Recommended users were loaded. The constructor ignores its argument (the count), so only the
 * type tells listeners anything.
 */
public class RecommendEvent {
    /**
     * The count string is not stored, so subscribers cannot read it.
     */
    public RecommendEvent(String count) {
    }
}
