package vchat.common.event;

/**
 * The web page asked to show its offline/error state.
 */
public class ErrorPageEvent {
}
