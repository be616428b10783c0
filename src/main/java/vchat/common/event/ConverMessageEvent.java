package vchat.common.event;

import vchat.common.im.bean.DisplayMessage;

/**
 * A message was recalled from the conversation screen, so its conversation row is refreshed.
 */
public class ConverMessageEvent {
    /**
     * Public and mutable; the publisher fills it before posting the event.
     */
    public DisplayMessage message;
}
