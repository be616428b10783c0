package vchat.common.event;

/**
 * The wheel game in the voice room has a new application to check.
 */
public class ApplyWheelGameEvent {
}
