package vchat.common.event;

/**
 * Charging an MCN video match failed for lack of balance.
 */
public class McnVideoChargeEvent {
}
