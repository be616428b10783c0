package vchat.common.event;

import vchat.common.im.bean.DisplayMessage;

/**
 * A message arrived or was sent, or (refresh) the conversation with targetId should be reloaded.
 */
public class GetMessageEvent {
    /**
     * message and displayMessage are separate fields; a subscriber reads only the one its
     * publisher filled.
     */
    public DisplayMessage message;
    public DisplayMessage displayMessage;
    /**
     * When true, subscribers reload the conversation of targetId rather than read one message.
     */
    public boolean refresh;
    public boolean deleted;
    private int messageId;
    private String targetId;
    private int leftCount;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int leftCount() {
        return leftCount;
    }
}
