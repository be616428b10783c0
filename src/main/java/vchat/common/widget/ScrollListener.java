package vchat.common.widget;

/**
 * Told when the current page of a HeaderViewPager is scrolled away from its top or back.
 */
public interface ScrollListener {
    void onScrollChanged(boolean scrolled);
}
