package vchat.common.web.constant;

/**
 * Keys of the extras WebActivity is started with: the bundle under KEY_BUNDLE carries the rest.
 */
public class WebConstant {
    public static final String KEY_BUNDLE = "key_bundle";
    public static final String KEY_URL = "key_url";
    public static final String KEY_SHOW_TITLE = "key_show_title";
    /** An SLHashMap of cookies for the page. */
    public static final String KEY_EXTRAS = "key_extras";
    /** Appended to the WebView's user agent. */
    public static final String KEY_USER_TAG = "key_user_tag";
}
