package vchat.common.event;

/**
 * A purchase in the voice room failed for lack of balance.
 */
public class NeedRechargeEvent {
}
