package vchat.common.constant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values shared by the chat screens for the life of the process.
 */
public class CommonConstants {
    /** Unsent input per conversation target id; "" once a draft was cleared. */
    public static final Map<String, String> draftMsgMap = new ConcurrentHashMap<>();
}
