package vchat.common.web.event;

/**
 * Stands for an event name EventManager does not know; it does nothing.
 */
public class UndefineEvent extends Event {
    @Override
    public String handleEvent(String params) {
        return null;
    }
}
