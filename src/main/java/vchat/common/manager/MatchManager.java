package vchat.common.manager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import vchat.common.entity.response.MatchData;
import vchat.common.widget.MatchFaceVideoView;

/**
 * State of the swipe-match screen shared by its pages: the page shown, whether the screen is
 * visible or being dragged, the batch shown, and the intro video of every page. Only the video of
 * the page shown plays, and only while the screen is visible and not dragged.
 */
public class MatchManager {

    private static final MatchManager INSTANCE = new MatchManager();

    /**
     * Weak references do not keep a page's view alive. Entries whose views are gone are dropped on
     * the next pass over the list.
     */
    private final List<WeakReference<MatchFaceVideoView>> videoViews = new ArrayList<>();
    private int currentPosition;
    private boolean visible;
    private boolean scrolling;
    /** Set when a payment starts from the match screen: the next VIP update plays the animation. */
    private boolean pendingAnimation;
    private MatchData matchData;

    public static MatchManager getInstance() {
        return INSTANCE;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Each change of position, visibility or drag state reapplies playback to every video at once.
     */
    public void setCurrentPosition(int position) {
        currentPosition = position;
        applyPlayback();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        applyPlayback();
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
        applyPlayback();
    }

    /** Pauses the video of the page at position. */
    public void pauseAt(int position) {
        for (MatchFaceVideoView view : liveViews()) {
            // This pauses regardless of visibility. A later setter call can resume the video.
            if (view.getPos() == position) {
                view.pause();
            }
        }
    }

    public void addVideoView(MatchFaceVideoView view) {
        videoViews.add(new WeakReference<>(view));
    }

    /** The batch now shown. */
    public void refresh(MatchData data) {
        matchData = data;
    }

    public MatchData getMatchData() {
        return matchData;
    }

    public void clearMatchData() {
        matchData = null;
    }

    /** Back to the first page before a new batch is asked for; every video stops playing. */
    public void reset() {
        // Videos are paused here without reapplying playback, so none plays until the next
        // setCurrentPosition, setVisible or setScrolling call.
        currentPosition = 0;
        for (MatchFaceVideoView view : liveViews()) {
            view.pause();
        }
    }

    /** The screen is gone: nothing of it is kept. */
    public void clear() {
        // reset runs first, so the live videos are paused before the views are forgotten.
        reset();
        videoViews.clear();
        matchData = null;
        visible = false;
        scrolling = false;
        pendingAnimation = false;
    }

    public void setPayFromMatch(boolean fromMatch) {
        // This sets the same flag as setPendingAnimation.
        pendingAnimation = fromMatch;
    }

    public boolean isPendingAnimation() {
        return pendingAnimation;
    }

    public void setPendingAnimation(boolean pendingAnimation) {
        this.pendingAnimation = pendingAnimation;
    }

    private void applyPlayback() {
        // Every view other than the one at currentPosition is paused on each call, and that one
        // also pauses while the screen is hidden or dragged.
        boolean play = visible && !scrolling;
        for (MatchFaceVideoView view : liveViews()) {
            if (play && view.getPos() == currentPosition) {
                view.resume();
            } else {
                view.pause();
            }
        }
    }

    private List<MatchFaceVideoView> liveViews() {
        // Views that are gone are removed from videoViews while the live ones are collected.
        List<MatchFaceVideoView> views = new ArrayList<>();
        Iterator<WeakReference<MatchFaceVideoView>> it = videoViews.iterator();
        while (it.hasNext()) {
            MatchFaceVideoView view = it.next().get();
            if (view == null) {
                it.remove();
            } else {
                views.add(view);
            }
        }
        return views;
    }
}
