package vchat.common.event;

/**
 * The audio recorder tells the home page whether a recording is in progress. The constructors
 * ignore their arguments, so only the type tells listeners anything.
 */
public class HomePageEvent {
    public HomePageEvent(int page, boolean recording) {
    }

    public HomePageEvent(boolean recording) {
    }
}
