package vchat.common.base.view;

/**
 * Base for start-page fragments that state whether they are enabled and whether this is the first
 * launch.
 */
public abstract class StartFragment extends BaseFragmentOlder {
    public abstract boolean isStartPageEnabled();

    public abstract boolean isFirstStart();

    /** Whether the page's content has been scrolled away from its top. */
    public abstract boolean isScrolled();

    /** Whether the pager should leave touches to the page. */
    public abstract boolean isPagerInterceptDisabled();
}
