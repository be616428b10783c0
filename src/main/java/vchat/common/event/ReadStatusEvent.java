package vchat.common.event;

import vchat.common.im.bean.DisplayConversation;

/**
 * The conversation with targetId was marked read.
 */
public class ReadStatusEvent {
    public String targetId;
    /**
     * Set together with targetId by the publisher before posting.
     */
    public DisplayConversation.DisplayConversationType conversationType;
}
