package vchat.common.video;

/**
 * What just happened to the random video match, as VideoMatchManager tells its
 * IMatchActionListeners: matching started or was cancelled, or the video page was entered or left.
 */
public enum VideoMatchActionEnum {
    /**
     * Start and cancel bound one matching attempt; enter and leave bound the video page.
     */
    START_MATCHING,
    CANCEL_MATCHINTG,
    ENTER_VIDEO_PAGE,
    LEAVE_VIDEO_PAGE
}
