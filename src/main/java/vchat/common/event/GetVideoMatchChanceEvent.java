package vchat.common.event;

/**
 * A task reward granted extra video-match chances.
 */
public class GetVideoMatchChanceEvent {
}
