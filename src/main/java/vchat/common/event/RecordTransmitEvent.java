package vchat.common.event;

/**
 * A recorded clip was forwarded, so the recorder resets.
 */
public class RecordTransmitEvent {
}
