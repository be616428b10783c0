package vchat.common.event;

/**
 * The user should be offered a recharge.
 */
public class ToRechargeEvent {
}
