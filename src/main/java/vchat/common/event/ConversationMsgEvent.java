package vchat.common.event;

/**
 * A text (an auto-reply picked from a chat tag) should be sent in the open private chat; the
 * content set by the publisher is the message read by the subscriber.
 */
public class ConversationMsgEvent {
    private String message;

    /**
     * setContent and getMessage share one field, so they carry the same text.
     */
    public void setContent(String content) {
        this.message = content;
    }

    public String getMessage() {
        return message;
    }
}
