package vchat.common.constant;

/**
 * Shared constants. The conversation types are the RongCloud ConversationType values (as in
 * DisplayConversation.DisplayConversationType); the chat screens keep them in conversationType
 * and pass them as the "type" extra of /message/conversation/detail.
 */
public final class Values {

    /**
     * These must equal RongCloud's values, so they cannot be renumbered or made contiguous.
     */
    public static final int CONVERSATION_PRIVATE = 1;
    public static final int CONVERSATION_TYPE_GROUP = 3;
    public static final int CONVERSATION_SYSTEM = 6;

    private Values() {
    }
}
