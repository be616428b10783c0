package vchat.common.event;

/**
 * The current video match was hung up.
 */
public class MatchVideoHangupEvent {
}
