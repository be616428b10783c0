package vchat.common.entity.response;

/**
 * The result of one lucky-wheel draw (drawFreeVideo): the prize slot the wheel stops on and the
 * free video calls the user has after the draw.
 */
public class DrawVideoInfo {

    /** Slot of the wheel that was won, 0-based. */
    public int index;
    /** Free video calls won by this draw. */
    public int win_free_video_times;
    /** Free video calls the user has in total now. */
    public int free_video_times;
}
