package vchat.common.event;

import vchat.common.im.bean.DisplayMessage;

/**
 * Progress of sending message: still sending (finished false) or done, and whether it succeeded;
 * result carries the error of a failed send.
 */
public class MessageSendSuccessEvent {
    public boolean success;
    public boolean finished;
    public DisplayMessage message;
    /**
     * Typed Object, so subscribers cast it; it matters only when success is false.
     */
    public Object result;
}
