package vchat.common.event;

/**
 * The seats of the current voice room changed.
 */
public class RoomSeatUpdateEvent {
}
