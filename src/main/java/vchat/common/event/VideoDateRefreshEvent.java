package vchat.common.event;

/**
 * The video-date count changed.
 */
public class VideoDateRefreshEvent {
}
