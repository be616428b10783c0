package vchat.common.event;

/**
 * The visitor list changed.
 */
public class VisitorChangeEvent {
}
