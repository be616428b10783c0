package vchat.common.event;

/**
 * The current voice room's info (e.g. online count) changed.
 */
public class RoomInfoChangeEvent {
}
