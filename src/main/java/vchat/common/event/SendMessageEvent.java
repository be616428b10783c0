package vchat.common.event;

import vchat.common.im.bean.DisplayMessage;

/**
 * A message was sent, or its send failed.
 */
public class SendMessageEvent {
    /**
     * Public; the same field carries a sent message or a failed one.
     */
    public DisplayMessage message;
}
