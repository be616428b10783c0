package vchat.common.event;

/**
 * A video match was found and its video page is opening.
 */
public class MatchVideoEvent {
}
