package vchat.common.event;

/**
 * The visitors row was removed from the conversation list.
 */
public class VisitorRefreshEvent {
}
