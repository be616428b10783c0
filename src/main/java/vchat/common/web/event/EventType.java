package vchat.common.web.event;

/**
 * Names of the native events a web page can trigger; EventManager matches them by name().
 */
public enum EventType {
    RECORD,
    SHARE,
    VIDEOPLAYER,
    HIDE_TOPBAR,
    SHOW_TOPBAR,
    FINSIH_PAGE,
    BACK_URL,
    GO_CONVERSATION,
    GOOGLEPAY,
    REWARDAD,
    BANNERAD,
    INTERSTITIALAD,
    CALLNATIVE,
    SAVE_FILE
}
