package vchat.common.event;

/**
 * A payment succeeded.
 */
public class PaySuccessEvent {
}
