/* Local back end (stand-in, see LocalServer): profile cards, visitors and the photo wall. */
package localserver;

import android.os.Parcel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
 * Other users' profiles as the logged-in user sees them: the profile card (getOtherUserInfo, with
 * the relation to the viewer), who visited the user's own card (GetVisitors; a visit counts once
 * per viewer every 10 minutes and is announced to the visited user by the IM "VISITOR_NTF"
 * notice), gifts received, the live room, follow / block / remove, reports. Also the settings the
 * profile screens read: interest tags, chat tags and share texts.
 */
class ProfileApi {

    static final int ERR_NO_USER = 1301;
    /** The relation weights the app reads: 1 followed (a contact) or a friend, 3 blocked, 0 none. */
    static final int RELATION_NONE = 0;
    static final int RELATION_FOLLOWED = 1;
    static final int RELATION_BLOCKED = 3;
    static final long VISIT_WINDOW_MS = 10 * 60 * 1000L;

    private final LocalServer server;
    private final State state;
    /** Visited user id to viewer id and the time of the viewer's last counted visit, latest last. */
    private final Map<Long, LinkedHashMap<Long, Long>> visits = new ConcurrentHashMap<>();
    /** Reports made: reporter, target, type, reason. */
    private final List<Map<String, Object>> reports = new java.util.concurrent.CopyOnWriteArrayList<>();

    ProfileApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.on("/xchat/user/userApi/getOtherUserInfo", this::otherUserInfo);
        server.on("/xchat/user/userApi/GetVisitors", this::visitors);
        server.on("/xchat.paycenter/payCenterApi/GetUserGiftStat", this::giftStat);
        server.on("/xchat/user/userApi/GetLive", this::live);
        server.on("/xchat/user/userApi/ToggleFollow", r -> {
            toggle(state.follows, r);
            return relationAnswer(r);
        });
        server.on("/xchat/user/userApi/RemoveContact", r -> {
            state.follows.computeIfAbsent(r.user().user_id, k -> ConcurrentHashMap.newKeySet()).remove(target(r).user_id);
            return relationAnswer(r);
        });
        server.on("/xchat/user/userApi/ToggleBlock", r -> {
            toggle(state.blocks, r);
            return relationAnswer(r);
        });
        server.on("/xchat/user/userApi/ReportUser", this::report);
        server.on("/xchat/user/userApi/GetBlockList", this::blockList);
        state.config.putIfAbsent("interests", interests());
        state.config.putIfAbsent("chat_tags", chatTags());
        state.config.putIfAbsent("share", share());
    }

    /** A user's card; a visit to someone else is counted for them. */
    private Object otherUserInfo(Request r) throws ApiError {
        State.User viewer = r.user();
        State.User user;
        if (r.params.containsKey("slave_id") && !r.get("slave_id", "").isEmpty()) {
            user = state.users.get(r.getLong("slave_id", -1));
        } else {
            String ryId = r.require("slave_ry_id");
            user = state.find(u -> ryId.equals(u.ry_id));
        }
        if (user == null) {
            throw new ApiError(ERR_NO_USER, "no such user");
        }
        if (user.user_id != viewer.user_id) {
            countVisit(viewer, user);
        }
        return profile(server, user, viewer.user_id);
    }

    private void countVisit(State.User viewer, State.User user) {
        LinkedHashMap<Long, Long> seen = visits.computeIfAbsent(user.user_id, k -> new LinkedHashMap<>());
        long now = System.currentTimeMillis();
        boolean counted;
        synchronized (seen) {
            Long last = seen.get(viewer.user_id);
            counted = last == null || now - last >= VISIT_WINDOW_MS;
            if (counted) {
                seen.remove(viewer.user_id);
                seen.put(viewer.user_id, now);
            }
        }
        if (counted && user.ry_id != null) {
            RongIMClient.deliverFromServer(VisitorNtf.SENDER, user.ry_id, Conversation.ConversationType.SYSTEM,
                    new VisitorNtf(profile(server, viewer, user.user_id)));
        }
    }

    /** The visitors of the logged-in user's card, the latest first. */
    private Object visitors(Request r) throws ApiError {
        State.User me = r.user();
        List<Object> list = new ArrayList<>();
        LinkedHashMap<Long, Long> seen = visits.get(me.user_id);
        if (seen != null) {
            List<Long> ids;
            synchronized (seen) {
                ids = new ArrayList<>(seen.keySet());
            }
            for (int i = ids.size() - 1; i >= 0; i--) {
                State.User visitor = state.users.get(ids.get(i));
                if (visitor != null) {
                    list.add(profile(server, visitor, me.user_id));
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        return answer;
    }

    /** The users the logged-in user has blocked. */
    private Object blockList(Request r) throws ApiError {
        State.User me = r.user();
        List<Object> list = new ArrayList<>();
        for (long id : state.blocks.getOrDefault(me.user_id, Collections.emptySet())) {
            State.User blocked = state.users.get(id);
            if (blocked != null) {
                list.add(profile(server, blocked, me.user_id));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        return answer;
    }

    /** What a user received, one entry per kind of gift, the most given first. */
    private Object giftStat(Request r) throws ApiError {
        r.user();
        long userId = r.getLong("slave_id", -1);
        if (userId < 0) {
            throw new ApiError(LocalServer.ERR_PARAM, "missing param slave_id");
        }
        Map<Object, Map<String, Object>> byGift = new LinkedHashMap<>();
        for (Map<String, Object> g : state.giftsSent) {
            if (((Number) g.get("to")).longValue() != userId) {
                continue;
            }
            Map<String, Object> stat = byGift.computeIfAbsent(g.get("gift_id"), k -> {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("gift_id", g.get("gift_id"));
                s.put("name", g.get("name"));
                s.put("icon", g.get("icon"));
                s.put("count", 0);
                return s;
            });
            stat.put("count", ((Number) stat.get("count")).intValue() + ((Number) g.get("count")).intValue());
        }
        List<Map<String, Object>> list = new ArrayList<>(byGift.values());
        list.sort((a, b) -> ((Number) b.get("count")).intValue() - ((Number) a.get("count")).intValue());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("gift_stat", list);
        return answer;
    }

    /** The host's live room, or room_id 0 when the host is not live. */
    private Object live(Request r) throws ApiError {
        State.User viewer = r.user();
        long creatorId = r.getLong("creator_id", -1);
        State.User creator = state.users.get(creatorId);
        if (creator == null) {
            throw new ApiError(ERR_NO_USER, "no such user");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> room = state.liveRooms.get(creatorId);
        if (room != null) {
            answer.putAll(room);
        } else {
            answer.put("room_id", 0);
        }
        answer.put("creator", profile(server, creator, viewer.user_id));
        return answer;
    }

    private Object report(Request r) throws ApiError {
        State.User me = r.user();
        State.User target = target(r);
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("reporter", me.user_id);
        report.put("target", target.user_id);
        report.put("type", r.getInt("type", 0));
        report.put("reason", r.get("reason", ""));
        reports.add(report);
        return null;
    }

    /** Adds the target to the viewer's set, or removes it when it is there. */
    private void toggle(Map<Long, Set<Long>> sets, Request r) throws ApiError {
        Set<Long> set = sets.computeIfAbsent(r.user().user_id, k -> ConcurrentHashMap.newKeySet());
        long target = target(r).user_id;
        if (!set.remove(target)) {
            set.add(target);
        }
    }

    private State.User target(Request r) throws ApiError {
        State.User user = state.users.get(r.getLong("target_id", -1));
        if (user == null) {
            throw new ApiError(ERR_NO_USER, "no such user");
        }
        return user;
    }

    /** The logged-in user's relation to the target, as it holds now. */
    private Object relationAnswer(Request r) throws ApiError {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("relation", relation(state, r.user().user_id, target(r).user_id));
        return answer;
    }

    /**
     * The viewer's relation to the user, the one rule of every answer and notice that carries it:
     * blocked, else friends (FriendApi.RELATION_FRIEND) or followed, else none.
     */
    static int relation(State state, long viewerId, long userId) {
        if (state.blocks.getOrDefault(viewerId, Collections.emptySet()).contains(userId)) {
            return RELATION_BLOCKED;
        }
        if (state.friends.getOrDefault(viewerId, Collections.emptySet()).contains(userId)) {
            return FriendApi.RELATION_FRIEND;
        }
        return state.follows.getOrDefault(viewerId, Collections.emptySet()).contains(userId)
                ? RELATION_FOLLOWED : RELATION_NONE;
    }

    /** The user's public profile (no session or login data) with the viewer's relation to them. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> profile(LocalServer server, State.User user, long viewerId) {
        Map<String, Object> info = new LinkedHashMap<>(server.gson.fromJson(server.gson.toJson(user), Map.class));
        info.put("user_id", user.user_id);
        info.put("relation", relation(server.state, viewerId, user.user_id));
        return info;
    }

    /** The photo wall the app sent (JSON list of {type, thumbnail, file}), with served addresses. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> backgrounds(LocalServer server, String json) {
        List<Map<String, Object>> list = new ArrayList<>();
        JsonElement parsed = JsonParser.parseString(json == null || json.isEmpty() ? "[]" : json);
        if (!parsed.isJsonArray()) {
            return list;
        }
        for (JsonElement e : parsed.getAsJsonArray()) {
            Map<String, Object> bg = server.gson.fromJson(e, Map.class);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", bg.get("type") instanceof Number ? ((Number) bg.get("type")).intValue() : 0);
            entry.put("thumbnail", UploadApi.publicUrl(server, (String) bg.get("thumbnail")));
            entry.put("file", UploadApi.publicUrl(server, (String) bg.get("file")));
            list.add(entry);
        }
        return list;
    }

    private static List<Map<String, Object>> interests() {
        List<Map<String, Object>> list = new ArrayList<>();
        String[] names = {"Music", "Movies", "Travel", "Sports", "Food", "Games", "Reading", "Dancing", "Pets", "Fashion"};
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> tag = new HashMap<>();
            tag.put("id", i + 1);
            tag.put("name", names[i]);
            list.add(tag);
        }
        return list;
    }

    private static List<Map<String, Object>> chatTags() {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(chatTag(1, "Sing a song", "Sing a few lines of a song you love.", "likes to sing",
                Arrays.asList("Sing the chorus of your favourite song.", "Sing a song from your childhood."),
                Arrays.asList("Your voice is lovely!", "Sing for me again?")));
        list.add(chatTag(2, "Say hello", "Introduce yourself in a few words.", "says hello",
                Arrays.asList("Tell us where you are from.", "Tell us what you do for fun."),
                Arrays.asList("Hi! Nice to meet you.", "Hello there!")));
        list.add(chatTag(3, "Tell a joke", "Make someone laugh.", "tells jokes",
                Arrays.asList("Tell the best joke you know.", "Tell something funny that happened to you."),
                Arrays.asList("Haha, that's funny!", "Tell me another one!")));
        return list;
    }

    private static Map<String, Object> chatTag(int id, String name, String description, String listTips,
                                               List<String> example, List<String> autoList) {
        Map<String, Object> tag = new LinkedHashMap<>();
        tag.put("id", id);
        tag.put("name", name);
        tag.put("icon", "");
        tag.put("description", description);
        tag.put("example", example);
        tag.put("list_tips", listTips);
        tag.put("auto_list", autoList);
        return tag;
    }

    private static Map<String, Object> share() {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("lineName", "default");
        line.put("desc", "Come and video chat with me!");
        line.put("link", "https://example.invalid/download");
        Map<String, Object> share = new LinkedHashMap<>();
        share.put("list", new ArrayList<>(Arrays.asList(line)));
        return share;
    }

    /** The IM "VISITOR_NTF" notice: who visited, as the app's ImInviteNtfVisitor reads it. */
    @MessageTag(value = "VISITOR_NTF", flag = 0)
    static class VisitorNtf extends MessageContent {
        /** The system account notices come from. */
        static final String SENDER = "10000";

        private final Map<String, Object> user;

        VisitorNtf(Map<String, Object> user) {
            this.user = user;
        }

        @Override
        public byte[] encode() {
            try {
                JSONObject o = new JSONObject();
                o.put("user", new JSONObject(new com.google.gson.Gson().toJson(user)));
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
