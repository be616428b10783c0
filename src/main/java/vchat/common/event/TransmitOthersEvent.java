package vchat.common.event;

import java.util.ArrayList;

import vchat.common.entity.TransmiteBean;

/**
 * Messages should be forwarded to the open conversation.
 */
public class TransmitOthersEvent {
    private ArrayList<TransmiteBean> messages;

    public ArrayList<TransmiteBean> getMessages() {
        return messages;
    }

    /**
     * Stored as given, not copied, so later changes to the list show here.
     */
    public void setMessages(ArrayList<TransmiteBean> messages) {
        this.messages = messages;
    }
}
