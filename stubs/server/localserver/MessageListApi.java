/* Local back end (stand-in, see LocalServer): hosts' automatic replies. */
package localserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * What the conversation list asks the server: whether a host has set an automatic reply to the
 * messages that wait for them (set from the host centre page; while none is set the list suggests
 * setting one).
 */
class MessageListApi {

    private final LocalServer server;
    /** User id to the auto-reply text the host set; no entry while none is set. */
    private final Map<Long, String> autoReplies = new ConcurrentHashMap<>();

    MessageListApi(LocalServer server) {
        this.server = server;
    }

    void register() {
        server.on("/xchat/user/userApi/GetAutoReplySetting", this::getAutoReply);
        server.on("/xchat/user/userApi/SetAutoReplySetting", this::setAutoReply);
    }

    private Object getAutoReply(Request r) throws ApiError {
        String text = autoReplies.get(r.user().user_id);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("is_set", text != null);
        answer.put("content", text == null ? "" : text);
        return answer;
    }

    /** An empty content clears the auto reply. */
    private Object setAutoReply(Request r) throws ApiError {
        long userId = r.user().user_id;
        String text = r.get("content", "").trim();
        if (text.isEmpty()) {
            autoReplies.remove(userId);
        } else {
            autoReplies.put(userId, text);
        }
        return getAutoReply(r);
    }
}
