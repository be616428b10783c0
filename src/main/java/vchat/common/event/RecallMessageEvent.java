package vchat.common.event;

import vchat.common.im.bean.DisplayMessage;

/**
 * A message was recalled.
 */
public class RecallMessageEvent {
    /**
     * Public; the publisher fills it before posting the event.
     */
    public DisplayMessage message;
}
