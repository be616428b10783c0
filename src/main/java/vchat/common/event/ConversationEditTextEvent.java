package vchat.common.event;

/**
 * The input field went from empty to non-empty (type 0) or back (type 1).
 */
public class ConversationEditTextEvent {
    private int type;
    private int textLength;

    /**
     * Expects 0 (now non-empty) or 1 (now empty); other values are not checked.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getTextLength() {
        return textLength;
    }
}
