package vchat.common.event;

/**
 * The audio recorder tells the home page whether a recording is in progress, so the home page
 * keeps its tabs from being switched meanwhile. The page argument is not used.
 */
public class HomePageEvent {
    public final boolean recording;

    /**
     * The page argument is dropped; only recording is stored.
     */
    public HomePageEvent(int page, boolean recording) {
        this.recording = recording;
    }

    public HomePageEvent(boolean recording) {
        this.recording = recording;
    }
}
