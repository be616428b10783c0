/* Local back end (stand-in, see LocalServer): friend requests and finding users. */
package localserver;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * Friends: requests (addFriend; AddFriendPreview only reports the relation), accepting them
 * (addFriendAccept), the auto-accept setting (GetNotificationInfo / SetNotificationInfo
 * auto_friend) and finding a user by nick id or nickname (FindUser). A request is told to the
 * other user by the IM "INVITE_NTF" notice (operation "Request"); it is accepted at once when the
 * other user accepts automatically or had asked first, and an accept is told to the requester
 * ("AcceptResponse"). Friends have relation weight 1 (the friendships are in State, where
 * ProfileApi.relation reads them for every answer); RemoveContact ends a friendship on both sides
 * ("DeleteResponse"). The encoded "params" blob the app may add is not needed and is ignored.
 */
class FriendApi {

    /** The app shows "no such user" for this code (SearchNetFriendPresent). */
    static final int ERR_USER_NOT_EXIST = 2012;
    static final int RELATION_FRIEND = 1;
    /** A request can be accepted for this long. */
    static final long REQUEST_TTL_MS = 7 * 24 * 3600 * 1000L;

    private final LocalServer server;
    private final State state;
    /** Requested user id to requester id and the time of the request. */
    private final Map<Long, Map<Long, Long>> requests = new ConcurrentHashMap<>();
    private final Set<Long> autoFriend = ConcurrentHashMap.newKeySet();

    FriendApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.on("/xchat/user/userApi/addFriend", this::addFriend);
        server.on("/xchat/user/userApi/AddFriendPreview", this::preview);
        server.on("/xchat/user/userApi/addFriendAccept", this::accept);
        server.on("/xchat/user/userApi/GetNotificationInfo", r -> notificationInfo(r.user()));
        server.on("/xchat/user/userApi/SetNotificationInfo", this::setNotificationInfo);
        server.on("/xchat/user/userApi/FindUser", this::findUser);
        final LocalServer.Endpoint remove = server.endpoint("/xchat/user/userApi/RemoveContact");
        if (remove != null) {
            server.on("/xchat/user/userApi/RemoveContact", r -> {
                unfriend(r.user(), state.users.get(r.getLong("target_id", -1)));
                return remove.handle(r);
            });
        }
    }

    /** Asks the other user to be friends; answers the relation that now holds. */
    private Object addFriend(Request r) throws ApiError {
        State.User me = r.user();
        State.User other = slave(r, me);
        if (!areFriends(me.user_id, other.user_id)) {
            boolean theyAsked = pendingRequest(me.user_id, other.user_id);
            if (theyAsked || autoFriend.contains(other.user_id)) {
                makeFriends(me, other);
                notice(other, "AcceptResponse", me);
            } else {
                requests.computeIfAbsent(other.user_id, k -> new ConcurrentHashMap<>())
                        .put(me.user_id, System.currentTimeMillis());
                notice(other, "Request", me);
            }
        }
        return weight(me.user_id, other.user_id);
    }

    private Object preview(Request r) throws ApiError {
        State.User me = r.user();
        return weight(me.user_id, slave(r, me).user_id);
    }

    /**
     * Accepts the other user's request: expired when there is none (or it is too old); otherwise
     * both are friends and the answer holds the new friend.
     */
    private Object accept(Request r) throws ApiError {
        State.User me = r.user();
        State.User other = slave(r, me);
        Map<String, Object> answer = new LinkedHashMap<>();
        boolean friendsAlready = areFriends(me.user_id, other.user_id);
        if (!friendsAlready && !pendingRequest(me.user_id, other.user_id)) {
            answer.put("expired", true);
            return answer;
        }
        if (!friendsAlready) {
            makeFriends(me, other);
            notice(other, "AcceptResponse", me);
        }
        answer.put("expired", false);
        answer.put("user", ProfileApi.profile(server, other, me.user_id));
        return answer;
    }

    private Object notificationInfo(State.User me) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("auto_friend", autoFriend.contains(me.user_id));
        return answer;
    }

    private Object setNotificationInfo(Request r) throws ApiError {
        State.User me = r.user();
        String value = r.require("auto_friend");
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            autoFriend.add(me.user_id);
        } else {
            autoFriend.remove(me.user_id);
        }
        return notificationInfo(me);
    }

    /** Another user whose nick id is find_str, or else whose nickname is it, or else holds it. */
    private Object findUser(Request r) throws ApiError {
        State.User me = r.user();
        String key = r.get("find_str", "").trim();
        if (key.isEmpty()) {
            throw new ApiError(ERR_USER_NOT_EXIST, "user does not exist");
        }
        String lower = key.toLowerCase(Locale.ROOT);
        State.User found = state.find(u -> u.user_id != me.user_id && key.equals(u.nick_id));
        if (found == null) {
            found = state.find(u -> u.user_id != me.user_id && u.nickname != null && u.nickname.equalsIgnoreCase(key));
        }
        if (found == null) {
            found = state.find(u -> u.user_id != me.user_id && u.nickname != null
                    && u.nickname.toLowerCase(Locale.ROOT).contains(lower));
        }
        if (found == null) {
            throw new ApiError(ERR_USER_NOT_EXIST, "user does not exist");
        }
        return ProfileApi.profile(server, found, me.user_id);
    }

    private State.User slave(Request r, State.User me) throws ApiError {
        State.User other = state.users.get(r.getLong("slave_id", -1));
        if (other == null) {
            throw new ApiError(ProfileApi.ERR_NO_USER, "no such user");
        }
        if (other.user_id == me.user_id) {
            throw new ApiError(LocalServer.ERR_PARAM, "cannot add yourself");
        }
        return other;
    }

    private boolean areFriends(long a, long b) {
        Set<Long> set = state.friends.get(a);
        return set != null && set.contains(b);
    }

    /** Whether from has a request to to that can still be accepted. */
    private boolean pendingRequest(long to, long from) {
        Map<Long, Long> pending = requests.get(to);
        Long time = pending == null ? null : pending.get(from);
        return time != null && System.currentTimeMillis() - time <= REQUEST_TTL_MS;
    }

    private void makeFriends(State.User a, State.User b) {
        state.friends.computeIfAbsent(a.user_id, k -> ConcurrentHashMap.newKeySet()).add(b.user_id);
        state.friends.computeIfAbsent(b.user_id, k -> ConcurrentHashMap.newKeySet()).add(a.user_id);
        dropRequest(a.user_id, b.user_id);
        dropRequest(b.user_id, a.user_id);
    }

    private void unfriend(State.User me, State.User other) {
        if (other == null || !areFriends(me.user_id, other.user_id)) {
            return;
        }
        state.friends.get(me.user_id).remove(other.user_id);
        Set<Long> theirs = state.friends.get(other.user_id);
        if (theirs != null) {
            theirs.remove(me.user_id);
        }
        notice(other, "DeleteResponse", me);
    }

    private void dropRequest(long to, long from) {
        Map<Long, Long> pending = requests.get(to);
        if (pending != null) {
            pending.remove(from);
        }
    }

    private Map<String, Object> weight(long viewerId, long userId) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("weight", ProfileApi.relation(state, viewerId, userId));
        return answer;
    }

    /** Tells to, over the IM, that user did operation. */
    private void notice(State.User to, String operation, State.User user) {
        if (to.ry_id != null) {
            RongIMClient.deliverFromServer(InviteNtf.SENDER, to.ry_id, Conversation.ConversationType.SYSTEM,
                    new InviteNtf(operation, ProfileApi.profile(server, user, to.user_id)));
        }
    }

    /** The IM "INVITE_NTF" notice, as the app's ImInviteNtfMessageBean reads it. */
    @MessageTag(value = "INVITE_NTF", flag = 0)
    static class InviteNtf extends MessageContent {
        /** The system account notices come from. */
        static final String SENDER = "10000";

        private final String operation;
        private final Map<String, Object> user;

        InviteNtf(String operation, Map<String, Object> user) {
            this.operation = operation;
            this.user = user;
        }

        @Override
        public byte[] encode() {
            try {
                JSONObject o = new JSONObject();
                o.put("operation", operation);
                o.put("operation_user", new JSONObject(new com.google.gson.Gson().toJson(user)));
                return o.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByteArray(encode());
        }
    }
}
