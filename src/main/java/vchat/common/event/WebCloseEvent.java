package vchat.common.event;

/**
 * A web page screen was closed.
 */
public class WebCloseEvent {
}
