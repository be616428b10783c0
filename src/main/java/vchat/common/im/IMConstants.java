package vchat.common.im;

/**
 * Keys the IM layer puts into local messages: the data of a friend tip (ImTipBean IS_FRIEND) and
 * the kind of greeting RongyunUtily.sendGreeting inserts.
 */
public final class IMConstants {

    /** Friend tip: the logged-in user accepted the other user's request (or both had asked). */
    public static final String FRIEND_TIP = "friend_accept";
    /** Friend tip: the other user accepted the logged-in user's request. */
    public static final String ADD_FRIEND_TIP = "friend_add";

    /** Greeting from a user who accepted a shared invite. */
    public static final String GREETING_SHARE_ACCEPT = "greeting_share_accept";
    /** Greeting from a user who waits for the logged-in user to reply. */
    public static final String GREETING_WAITING = "greeting_waiting";

    /**
     * Holds constants only; it is never instantiated.
     */
    private IMConstants() {
    }
}
