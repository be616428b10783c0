package vchat.common.event;

/**
 * The wheel game state of the voice room changed.
 */
public class WheelGameEvent {
}
