/* Local back end (stand-in, see LocalServer): group chats. */
package localserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation.ConversationType;
import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;
import vchat.common.greendao.im.ImGroupNtfMessageBean;

/**
 * Group chats: users create groups with other users, add and remove members (the owner removes),
 * join and leave them, rename them (the owner) and mute them for themselves. A group is
 * answered as {group_id, ry_id, name, owner_id, muted (for the caller), members:[{user_id, ry_id,
 * nickname, avatar, thumbnail_avatar, sex, remark_name, user_type}]}. Every change is told to the
 * group's conversation with a GROUP_NTF notice from the system account, and the IM learns the
 * group's members (syncGroupFromServer), so messages in the group reach them. Recommended groups
 * are the groups the caller is not in, those sharing the caller's interests (a group's interests
 * are its members') first; when there are none the interest tags are offered instead.
 */
class GroupApi {

    static final int ERR_NO_GROUP = 1501;
    static final int ERR_NOT_MEMBER = 1502;
    static final int ERR_NOT_OWNER = 1503;
    static final int ERR_NO_USERS = 1504;
    static final int ERR_GROUP_FULL = 1505;

    /** The system account the notices come from. */
    static final String SENDER = "10000";
    static final int MAX_MEMBERS = 500;
    static final int MAX_NAME = 30;
    /** How many groups a recommendation lists at most. */
    static final int MAX_RECOMMENDED = 20;

    private static final String API = "/xchat/group/groupApi/";

    /** A group as the server keeps it. */
    static class Group {
        long id;
        String ryId;
        String name = "";
        String avatar = "";
        String notice = "";
        long ownerId;
        /** Member user ids, in the order they joined. */
        final Set<Long> members = new LinkedHashSet<>();
        /** Members who muted the group. */
        final Set<Long> muted = new HashSet<>();
    }

    /** A notice to send once the group's state is changed. */
    private static final class Notice {
        final Group group;
        final String ryId;
        final String operation;
        final State.User operator;
        final List<Long> targets;
        final Map<String, Object> groupInfo;
        /** Members before the change; they get the notice when removed by it. */
        final Set<String> recipients;

        Notice(Group group, String operation, State.User operator, List<Long> targets, Map<String, Object> groupInfo,
               Set<String> recipients) {
            this.group = group;
            this.ryId = group.ryId;
            this.operation = operation;
            this.operator = operator;
            this.targets = targets;
            this.groupInfo = groupInfo;
            this.recipients = recipients;
        }
    }

    private final LocalServer server;
    private final State state;
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<String, Long> groupsByRyId = new HashMap<>();
    private long nextId = 1;

    GroupApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.on(API + "getGroupList", this::groupList);
        server.on(API + "getGroupDetail", this::groupDetail);
        server.on(API + "createGroup", this::createGroup);
        server.on(API + "addMembers", this::addMembers);
        server.on(API + "removeMembers", this::removeMembers);
        server.on(API + "joinGroup", this::joinGroup);
        server.on(API + "quitGroup", this::quitGroup);
        server.on(API + "updateGroupInfo", this::updateGroupInfo);
        server.on(API + "setDoNotDisturb", this::setDoNotDisturb);
        server.on(API + "getRecommendGroups", this::recommendGroups);
    }

    // ---- endpoints ----

    private Object groupList(Request r) throws ApiError {
        State.User me = r.user();
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (this) {
            for (Group group : groups.values()) {
                if (group.members.contains(me.user_id)) {
                    list.add(groupJson(group, me.user_id));
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("groups", list);
        return answer;
    }

    /** The group by ry_id (or group_id), for its members only. */
    private synchronized Object groupDetail(Request r) throws ApiError {
        State.User me = r.user();
        String ryId = r.get("ry_id", "");
        Group group;
        if (!ryId.isEmpty()) {
            Long id = groupsByRyId.get(ryId);
            group = id == null ? null : groups.get(id);
            if (group == null) {
                throw new ApiError(ERR_NO_GROUP, "this group no longer exists");
            }
        } else {
            group = group(r);
        }
        member(group, me);
        return groupJson(group, me.user_id);
    }

    /** A new group of the caller (its owner) and the user_ids users; unknown ids are left out. */
    private Object createGroup(Request r) throws ApiError {
        State.User me = r.user();
        Notice notice;
        Map<String, Object> answer;
        synchronized (this) {
            List<Long> others = users(r.require("user_ids"), me.user_id);
            if (others.isEmpty()) {
                throw new ApiError(ERR_NO_USERS, "pick at least one other person");
            }
            if (others.size() + 1 > MAX_MEMBERS) {
                throw new ApiError(ERR_GROUP_FULL, "a group has at most " + MAX_MEMBERS + " members");
            }
            Group group = new Group();
            group.id = nextId++;
            group.ryId = "group_" + group.id;
            group.ownerId = me.user_id;
            group.members.add(me.user_id);
            group.members.addAll(others);
            groups.put(group.id, group);
            groupsByRyId.put(group.ryId, group.id);
            notice = notice(group, "Create", me, others, null);
            answer = groupJson(group, me.user_id);
        }
        send(notice);
        return answer;
    }

    /** Adds the user_ids users who are not in the group yet; any member may add. */
    private Object addMembers(Request r) throws ApiError {
        State.User me = r.user();
        Notice notice = null;
        Map<String, Object> answer;
        synchronized (this) {
            Group group = group(r);
            member(group, me);
            List<Long> added = new ArrayList<>();
            for (long id : users(r.require("user_ids"), me.user_id)) {
                if (!group.members.contains(id)) {
                    added.add(id);
                }
            }
            if (group.members.size() + added.size() > MAX_MEMBERS) {
                throw new ApiError(ERR_GROUP_FULL, "a group has at most " + MAX_MEMBERS + " members");
            }
            if (!added.isEmpty()) {
                group.members.addAll(added);
                notice = notice(group, "Add", me, added, null);
            }
            answer = groupJson(group, me.user_id);
        }
        send(notice);
        return answer;
    }

    /** The owner removes the user_ids members; they are told too. */
    private Object removeMembers(Request r) throws ApiError {
        State.User me = r.user();
        Notice notice = null;
        Map<String, Object> answer;
        synchronized (this) {
            Group group = group(r);
            member(group, me);
            if (group.ownerId != me.user_id) {
                throw new ApiError(ERR_NOT_OWNER, "only the group owner can remove members");
            }
            Set<String> before = ryIds(group.members);
            List<Long> removed = new ArrayList<>();
            for (long id : users(r.require("user_ids"), me.user_id)) {
                if (group.members.remove(id)) {
                    group.muted.remove(id);
                    removed.add(id);
                }
            }
            if (!removed.isEmpty()) {
                notice = notice(group, "Kicked", me, removed, before);
            }
            answer = groupJson(group, me.user_id);
        }
        send(notice);
        return answer;
    }

    /** The caller joins the group (from a recommendation or a shared card). */
    private Object joinGroup(Request r) throws ApiError {
        State.User me = r.user();
        Notice notice = null;
        Map<String, Object> answer;
        synchronized (this) {
            Group group = group(r);
            if (!group.members.contains(me.user_id)) {
                if (group.members.size() >= MAX_MEMBERS) {
                    throw new ApiError(ERR_GROUP_FULL, "this group is full");
                }
                group.members.add(me.user_id);
                notice = notice(group, "ShareEnter", me, Collections.singletonList(me.user_id), null);
            }
            answer = groupJson(group, me.user_id);
        }
        send(notice);
        return answer;
    }

    /**
     * The caller leaves the group. An owner who leaves hands the group to the member who joined
     * first; the last one to leave ends it.
     */
    private Object quitGroup(Request r) throws ApiError {
        State.User me = r.user();
        Notice notice = null;
        Group ended = null;
        synchronized (this) {
            Group group = group(r);
            member(group, me);
            group.members.remove(me.user_id);
            group.muted.remove(me.user_id);
            if (group.members.isEmpty()) {
                groups.remove(group.id);
                groupsByRyId.remove(group.ryId);
                ended = group;
            } else {
                if (group.ownerId == me.user_id) {
                    group.ownerId = group.members.iterator().next();
                }
                notice = notice(group, "Quit", me, Collections.singletonList(me.user_id), null);
            }
        }
        if (ended != null) {
            RongIMClient.syncGroupFromServer(ended.ryId, Collections.emptyList());
        }
        send(notice);
        return null;
    }

    /** Changes the given fields; a new name is the owner's to give. */
    private Object updateGroupInfo(Request r) throws ApiError {
        State.User me = r.user();
        Notice notice = null;
        Map<String, Object> answer;
        synchronized (this) {
            Group group = group(r);
            member(group, me);
            String name = r.params.get("name");
            if (name != null) {
                name = name.trim();
                if (group.ownerId != me.user_id) {
                    throw new ApiError(ERR_NOT_OWNER, "only the group owner can rename the group");
                }
                if (name.isEmpty()) {
                    throw new ApiError(LocalServer.ERR_PARAM, "the group name cannot be empty");
                }
                if (name.length() > MAX_NAME) {
                    name = name.substring(0, MAX_NAME);
                }
                if (!name.equals(group.name)) {
                    group.name = name;
                    notice = notice(group, "Rename", me, new ArrayList<>(), null);
                }
            }
            if (r.params.containsKey("avatar")) {
                group.avatar = r.params.get("avatar");
            }
            if (r.params.containsKey("notice")) {
                group.notice = r.params.get("notice");
            }
            answer = groupJson(group, me.user_id);
        }
        send(notice);
        return answer;
    }

    /** Mutes (mute=true) or unmutes the group's notifications for the caller. */
    private synchronized Object setDoNotDisturb(Request r) throws ApiError {
        State.User me = r.user();
        Group group = group(r);
        member(group, me);
        String mute = r.require("mute");
        if ("true".equalsIgnoreCase(mute) || "1".equals(mute)) {
            group.muted.add(me.user_id);
        } else {
            group.muted.remove(me.user_id);
        }
        return groupJson(group, me.user_id);
    }

    /**
     * Recommended groups by type: 1 every group the caller is not in, those sharing the caller's
     * interests first; 2 only those sharing them; 3 (a chosen tag_ids list) the groups with any
     * of those interests, or every group without tags, the caller's own included. When no group
     * is found the interest tags come instead. card_info is there while some group the caller is
     * not in exists.
     */
    private Object recommendGroups(Request r) throws ApiError {
        State.User me = r.user();
        int type = r.getInt("type", 1);
        Set<Integer> tags = new HashSet<>();
        String tagIds = r.params.get("tag_ids");
        if (tagIds != null) {
            for (long id : ids(tagIds)) {
                tags.add((int) id);
            }
        }
        Set<Integer> mine = new HashSet<>(me.user_interests);
        List<Map<String, Object>> list = new ArrayList<>();
        boolean others = false;
        synchronized (this) {
            List<Group> matching = new ArrayList<>();
            List<Group> rest = new ArrayList<>();
            for (Group group : groups.values()) {
                boolean in = group.members.contains(me.user_id);
                others |= !in;
                Set<Integer> interests = interests(group);
                if (type == 3) {
                    if (tags.isEmpty() || !Collections.disjoint(interests, tags)) {
                        matching.add(group);
                    }
                } else if (!in) {
                    if (!Collections.disjoint(interests, mine)) {
                        matching.add(group);
                    } else if (type != 2) {
                        rest.add(group);
                    }
                }
            }
            matching.sort((a, b) -> b.members.size() - a.members.size());
            rest.sort((a, b) -> b.members.size() - a.members.size());
            matching.addAll(rest);
            for (Group group : matching) {
                if (list.size() == MAX_RECOMMENDED) {
                    break;
                }
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("group_info", groupJson(group, me.user_id));
                entry.put("is_in", group.members.contains(me.user_id) ? 1 : 0);
                list.add(entry);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("groups", list);
        if (list.isEmpty()) {
            Object interests = state.config.get("interests");
            answer.put("tags", interests != null ? interests : new ArrayList<>());
        }
        if (others) {
            Map<String, Object> card = new LinkedHashMap<>();
            card.put("title", "Recommended groups");
            card.put("count", list.size());
            answer.put("card_info", card);
        }
        return answer;
    }

    // ---- state helpers (call with this locked) ----

    private Group group(Request r) throws ApiError {
        Group group = groups.get(r.getLong("group_id", -1));
        if (group == null) {
            throw new ApiError(ERR_NO_GROUP, "this group no longer exists");
        }
        return group;
    }

    private static void member(Group group, State.User user) throws ApiError {
        if (!group.members.contains(user.user_id)) {
            throw new ApiError(ERR_NOT_MEMBER, "you are not in this group");
        }
    }

    /** The known users among the ids (a JSON array or a comma list), without self, no repeats. */
    private List<Long> users(String text, long self) throws ApiError {
        Set<Long> found = new LinkedHashSet<>();
        for (long id : ids(text)) {
            if (id != self && state.users.containsKey(id)) {
                found.add(id);
            }
        }
        return new ArrayList<>(found);
    }

    private static List<Long> ids(String text) throws ApiError {
        List<Long> ids = new ArrayList<>();
        try {
            String t = text.trim();
            if (t.startsWith("[")) {
                JsonArray array = JsonParser.parseString(t).getAsJsonArray();
                for (JsonElement e : array) {
                    ids.add(e.getAsLong());
                }
            } else {
                for (String part : t.split(",")) {
                    if (!part.trim().isEmpty()) {
                        ids.add(Long.parseLong(part.trim()));
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new ApiError(LocalServer.ERR_PARAM, "bad id list " + text);
        }
        return ids;
    }

    private Set<Integer> interests(Group group) {
        Set<Integer> interests = new HashSet<>();
        for (long id : group.members) {
            State.User user = state.users.get(id);
            if (user != null) {
                interests.addAll(user.user_interests);
            }
        }
        return interests;
    }

    private Set<String> ryIds(Collection<Long> userIds) {
        Set<String> ids = new LinkedHashSet<>();
        for (long id : userIds) {
            State.User user = state.users.get(id);
            if (user != null) {
                ids.add(user.ry_id);
            }
        }
        return ids;
    }

    private Map<String, Object> groupJson(Group group, long viewerId) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("group_id", group.id);
        json.put("ry_id", group.ryId);
        json.put("name", group.name);
        json.put("owner_id", group.ownerId);
        json.put("muted", group.muted.contains(viewerId));
        List<Map<String, Object>> members = new ArrayList<>();
        for (long id : group.members) {
            Map<String, Object> member = memberJson(id);
            if (member != null) {
                members.add(member);
            }
        }
        json.put("members", members);
        return json;
    }

    private Map<String, Object> memberJson(long userId) {
        State.User user = state.users.get(userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("user_id", user.user_id);
        member.put("ry_id", user.ry_id);
        member.put("nickname", user.nickname);
        member.put("avatar", user.avatar);
        member.put("thumbnail_avatar", user.avatar);
        member.put("sex", user.sex);
        member.put("remark_name", "");
        member.put("user_type", user.user_type);
        return member;
    }

    /**
     * The notice of a change, with the group as it is now. recipients: the members before a
     * removal (they hear of it too); null for the members now.
     */
    private Notice notice(Group group, String operation, State.User operator, List<Long> targets, Set<String> recipients) {
        return new Notice(group, operation, operator, new ArrayList<>(targets), groupJson(group, 0), recipients);
    }

    /**
     * Tells the IM the group's members and sends the notice to the group: members removed by it
     * get it before the IM forgets them.
     */
    private void send(Notice notice) {
        if (notice == null) {
            return;
        }
        Set<String> now;
        synchronized (this) {
            now = ryIds(notice.group.members);
        }
        if (notice.recipients != null) {
            RongIMClient.syncGroupFromServer(notice.ryId, notice.recipients);
        } else {
            RongIMClient.syncGroupFromServer(notice.ryId, now);
        }
        List<Map<String, Object>> targets = new ArrayList<>();
        for (long id : notice.targets) {
            Map<String, Object> member = memberJson(id);
            if (member != null) {
                targets.add(member);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("operator_user_id", notice.operator.user_id);
        data.put("target_members", targets);
        data.put("group_info", notice.groupInfo);
        ImGroupNtfMessageBean bean = new ImGroupNtfMessageBean();
        bean.setOperatorUserId(notice.operator.ry_id);
        bean.setOperation(notice.operation);
        bean.setGroupNtfData(server.gson.fromJson(server.gson.toJson(data), ImGroupNtfMessageBean.GroupNtfData.class));
        RongIMClient.deliverFromServer(SENDER, notice.ryId, ConversationType.GROUP, bean);
        if (notice.recipients != null) {
            RongIMClient.syncGroupFromServer(notice.ryId, now);
        }
    }
}
