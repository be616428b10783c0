package vchat.common.event;

/**
 * The user asked to recharge from the live gift panel.
 */
public class VideoQuickChargeEvent {
}
