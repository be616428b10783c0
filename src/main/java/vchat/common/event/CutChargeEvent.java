package vchat.common.event;

/**
 * A charged video call was cut off, so the invite-call charge is reloaded.
 */
public class CutChargeEvent {
}
