/*
 * Keeps each user's groups in memory as JSON, keyed by the id UserStore.uid gives for the
 * StorageContext, with an index by RongCloud group id beside it. Every read goes through loaded,
 * which applies getGroupList once per user before answering. Every change is posted to the server,
 * and the group it answers goes to keep, which stores it, saves unknown members into UserStore and
 * posts the events. Reads rebuild a new GroupChatInfo from the JSON, cut to memberLimit members.
 * Server calls run outside the provider lock, which guards only the maps.
 */
package vchat.common.provider.group_chat;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.kevin.core.http.net.RestClient;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vchat.common.entity.response.RecommendGroupResponse;
import vchat.common.event.GroupChatInfoChangeEvent;
import vchat.common.event.GroupChatInfoCreateEvent;
import vchat.common.event.GroupChatInfoRemoveEvent;
import vchat.common.event.GroupChatMemberChangeEvent;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation.DisplayConversationType;
import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;
import vchat.common.mvp.StorageContext;
import vchat.common.provider.contacts.UserStore;

/**
 * The user's groups, kept in memory per user id: loaded from the server (getGroupList) on first
 * use and again after clearCache, and updated with what the server answers to each change. Reads
 * hand out copies, with at most memberLimit members. Changes post the GroupChatInfo*Event the
 * group screens listen to.
 */
public class GroupChatProvider implements IGroupChatProvider {

    /**
     * Converts groups to the JSON kept in Groups and back again when reading.
     */
    private static final Gson GSON = new Gson();
    /**
     * Prefix of every action path that post builds.
     */
    private static final String API = "/xchat/group/groupApi/";

    /** Answer of getGroupList. */
    static class GroupListResponse {
        /**
         * Null when the answer has no group list; loaded then marks the user's list loaded and
         * empty.
         */
        List<GroupChatInfo> groups;
    }

    /** One user's groups as the server sent them, by group id, plus the recommended ones. */
    private static final class Groups {
        /**
         * Insertion order is the order getGroupChatList returns, and a group put again keeps its
         * place.
         */
        final Map<Long, JsonObject> byId = new LinkedHashMap<>();
        /**
         * Maps a RongCloud group id to a key of byId; put and quitGroup keep the two maps in step.
         */
        final Map<String, Long> byRyId = new HashMap<>();
        /**
         * Set once a getGroupList answer has been applied; it is reset only when clearCache drops
         * the whole Groups.
         */
        boolean loaded;
        /**
         * Last recommended-groups answer, null until getRecommendGroups has run for this user.
         */
        RecommendGroupResponse recommended;

        void put(GroupChatInfo<?> info) {
            // Kept as a JSON tree rather than the object, so reads can cut the member array on a
            // copy and hand out new objects.
            byId.put(info.getGroupId(), GSON.toJsonTree(info).getAsJsonObject());
            byRyId.put(info.getRongyunGroupId(), info.getGroupId());
        }
    }

    /**
     * One Groups per user id, so switching accounts does not mix lists; guarded by this provider's
     * lock.
     */
    private final Map<Long, Groups> groupsByUser = new HashMap<>();

    @Override
    public void init(Context context) {
    }

    /**
     * Creates an empty, not yet loaded Groups on first use; callers that need the list go through
     * loaded.
     */
    private synchronized Groups store(StorageContext context) {
        long uid = UserStore.uid(context);
        Groups groups = groupsByUser.get(uid);
        if (groups == null) {
            groups = new Groups();
            groupsByUser.put(uid, groups);
        }
        return groups;
    }

    /** The user's groups, loaded from the server first if they are not kept yet. */
    private Groups loaded(StorageContext context) {
        Groups groups = store(context);
        // The flag is read under the lock, but the fetch below runs outside it so other reads are
        // not held up on the network.
        synchronized (this) {
            if (groups.loaded) {
                return groups;
            }
        }
        // Two threads can both reach this line for one user, and each of them then fetches the
        // list.
        GroupListResponse response = post("getGroupList", new HashMap<>(), GroupListResponse.class);
        if (response.groups != null) {
            for (GroupChatInfo<?> info : response.groups) {
                // Members go into UserStore outside the provider lock, as UserStore takes its own
                // lock and posts events.
                rememberMembers(context, info);
            }
        }
        synchronized (this) {
            // If another thread applied its list meanwhile, this answer is dropped, so the list is
            // never applied twice.
            if (!groups.loaded) {
                if (response.groups != null) {
                    for (GroupChatInfo<?> info : response.groups) {
                        groups.put(info);
                    }
                }
                groups.loaded = true;
            }
        }
        return groups;
    }

    private static GroupChatInfo<?> copy(JsonObject data, Integer memberLimit) {
        // An id with no stored group gives null.
        if (data == null) {
            return null;
        }
        JsonObject copy = data.deepCopy();
        JsonArray members = copy.getAsJsonArray("members");
        // Cuts only the copy, so the stored array stays whole. With memberLimit 3 and 5 members,
        // the first 3 are kept. With null or a limit at or above the size, all are kept; with 0
        // the array becomes empty.
        if (memberLimit != null && members != null && members.size() > memberLimit) {
            JsonArray first = new JsonArray();
            for (int i = 0; i < memberLimit; i++) {
                first.add(members.get(i));
            }
            copy.add("members", first);
        }
        // Each call builds a new object, so callers can change it without touching the store.
        return GSON.fromJson(copy, GroupChatInfo.class);
    }

    @Override
    public GroupChatInfo<?> getGroupChatInfo(StorageContext context, String rongyunGroupId, Integer memberLimit) {
        Groups groups = loaded(context);
        synchronized (this) {
            // An unindexed RongCloud id gives null without a server call; fetchGroupChatInfo is
            // the call that loads one.
            Long groupId = groups.byRyId.get(rongyunGroupId);
            return groupId == null ? null : copy(groups.byId.get(groupId), memberLimit);
        }
    }

    @Override
    public GroupChatInfo<?> getGroupChatInfo(StorageContext context, long groupId, Integer memberLimit) {
        Groups groups = loaded(context);
        synchronized (this) {
            return copy(groups.byId.get(groupId), memberLimit);
        }
    }

    @Override
    public Map<String, GroupChatInfo> getGroupChatInfos(StorageContext context, List<String> rongyunGroupIds, Integer memberLimit) {
        Map<String, GroupChatInfo> map = new HashMap<>();
        for (String rongyunGroupId : rongyunGroupIds) {
            // Each lookup takes the lock separately, and ids with no stored group are left out of
            // the map.
            GroupChatInfo<?> info = getGroupChatInfo(context, rongyunGroupId, memberLimit);
            if (info != null) {
                map.put(rongyunGroupId, info);
            }
        }
        return map;
    }

    @Override
    public GroupChatInfo<?> fetchGroupChatInfo(StorageContext context, String rongyunGroupId) {
        Map<String, Object> params = new HashMap<>();
        params.put("ry_id", rongyunGroupId);
        // Goes through keep, so the group is stored as one the user is in and its create or change
        // events are posted.
        return keep(context, post("getGroupDetail", params, GroupChatInfo.class));
    }

    @Override
    public boolean hasGroupChat(StorageContext context, String rongyunGroupId) {
        Groups groups = loaded(context);
        synchronized (this) {
            return groups.byRyId.containsKey(rongyunGroupId);
        }
    }

    @Override
    public List<GroupChatInfo<?>> getGroupChatList(StorageContext context, Integer memberLimit) {
        Groups groups = loaded(context);
        synchronized (this) {
            List<GroupChatInfo<?>> list = new ArrayList<>(groups.byId.size());
            for (JsonObject data : groups.byId.values()) {
                list.add(copy(data, memberLimit));
            }
            return list;
        }
    }

    @Override
    public List<GroupChatInfo> getGroupList(StorageContext context, Integer memberLimit) {
        // Same copies as getGroupChatList, only with the wider element type.
        return new ArrayList<>(getGroupChatList(context, memberLimit));
    }

    @Override
    public int getGroupCount(StorageContext context) {
        Groups groups = loaded(context);
        synchronized (this) {
            return groups.byId.size();
        }
    }

    @Override
    public int getMemberCount(StorageContext context, long groupId) {
        // A null limit reads every member, so the count is the full size; an unknown group, or one
        // without a member array, counts 0.
        GroupChatInfo<?> info = getGroupChatInfo(context, groupId, null);
        return info == null || info.getMembers() == null ? 0 : info.getMembers().size();
    }

    @Override
    public boolean isInGroup(StorageContext context, long groupId) {
        Groups groups = loaded(context);
        synchronized (this) {
            return groups.byId.containsKey(groupId);
        }
    }

    @Override
    public boolean isGroupMuted(StorageContext context, long groupId) {
        // Limit 0 empties the members array in the copy, as only the muted flag is read.
        GroupChatInfo<?> info = getGroupChatInfo(context, groupId, 0);
        return info != null && info.isMuted();
    }

    @Override
    public void setDoNotDisturb(StorageContext context, long groupId, boolean mute) {
        Map<String, Object> params = new HashMap<>();
        params.put("group_id", groupId);
        params.put("mute", mute);
        // The group the server answers replaces the stored JSON whole.
        keep(context, post("setDoNotDisturb", params, GroupChatInfo.class));
    }

    @Override
    public void joinGroup(StorageContext context, long groupId) {
        Map<String, Object> params = new HashMap<>();
        params.put("group_id", groupId);
        keep(context, post("joinGroup", params, GroupChatInfo.class));
    }

    @Override
    public GroupChatInfo<?> createGroup(StorageContext context, List<Long> userIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_ids", userIds);
        return keep(context, post("createGroup", params, GroupChatInfo.class));
    }

    @Override
    public GroupChatInfo<?> addMembers(StorageContext context, long groupId, List<Long> userIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("group_id", groupId);
        params.put("user_ids", userIds);
        // The event names the ids passed in, not the members the server reports.
        return keepMembers(context, post("addMembers", params, GroupChatInfo.class), userIds);
    }

    @Override
    public GroupChatInfo<?> removeMembers(StorageContext context, long groupId, List<Long> userIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("group_id", groupId);
        params.put("user_ids", userIds);
        return keepMembers(context, post("removeMembers", params, GroupChatInfo.class), userIds);
    }

    /** Stores the group as keep does, then tells the screens these of its members changed. */
    private GroupChatInfo<?> keepMembers(StorageContext context, GroupChatInfo<?> info, List<Long> userIds) {
        GroupChatInfo<?> kept = keep(context, info);
        GroupChatMemberChangeEvent event = new GroupChatMemberChangeEvent();
        // Keyed by the answer's group id; the set collapses duplicate ids.
        event.getMemberChanges().put(info.getGroupId(), new HashSet<>(userIds));
        EventBus.getDefault().post(event);
        return kept;
    }

    @Override
    public void quitGroup(StorageContext context, long groupId) {
        Map<String, Object> params = new HashMap<>();
        params.put("group_id", groupId);
        // The answer is read as a plain Object and not used; only the local removal and the event
        // follow.
        post("quitGroup", params, Object.class);
        // Uses store rather than loaded, so quitting never triggers a getGroupList fetch; an
        // unloaded list has nothing to remove.
        Groups groups = store(context);
        String rongyunGroupId = null;
        synchronized (this) {
            if (groups.byId.remove(groupId) != null) {
                // byRyId is keyed the other way, so the RongCloud id is found by scanning its
                // values; if none matches, removing the null key leaves the map as it is.
                for (Map.Entry<String, Long> e : groups.byRyId.entrySet()) {
                    if (e.getValue() == groupId) {
                        rongyunGroupId = e.getKey();
                    }
                }
                groups.byRyId.remove(rongyunGroupId);
            }
        }
        // Posted even when the group was not stored; targetIds gets the RongCloud id only when one
        // was found.
        GroupChatInfoRemoveEvent event = new GroupChatInfoRemoveEvent();
        event.getGroupIds().add(groupId);
        if (rongyunGroupId != null) {
            event.getTargetIds().add(rongyunGroupId);
        }
        EventBus.getDefault().post(event);
    }

    @Override
    public void updateGroupInfo(StorageContext context, long groupId, String name, String avatar, String notice) {
        Map<String, Object> params = new HashMap<>();
        params.put("group_id", groupId);
        // Null arguments are left out of the request.
        if (name != null) {
            params.put("name", name);
        }
        if (avatar != null) {
            params.put("avatar", avatar);
        }
        if (notice != null) {
            params.put("notice", notice);
        }
        keep(context, post("updateGroupInfo", params, GroupChatInfo.class));
    }

    @Override
    public void deleteGroupMessages(StorageContext context, String rongyunGroupId) {
        // hasGroupChat may itself load the list from the server before answering.
        if (hasGroupChat(context, rongyunGroupId)) {
            // still in the group: its messages stay
            return;
        }
        // Messages are cleared only for a group missing from the kept list.
        RongyunUtily.getInstance().clearMessages2(DisplayConversationType.GROUP, rongyunGroupId);
    }

    @Override
    public RecommendGroupResponse getRecommendGroups(StorageContext context, boolean refresh) {
        Groups groups = store(context);
        synchronized (this) {
            // A kept answer is reused unless refresh is set; a kept null counts as no answer.
            if (!refresh && groups.recommended != null) {
                return groups.recommended;
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("type", 1);
        RecommendGroupResponse response = post("getRecommendGroups", params, RecommendGroupResponse.class);
        synchronized (this) {
            // Replaces whatever is kept, so when two calls overlap the last to finish wins.
            groups.recommended = response;
        }
        return response;
    }

    @Override
    public void prepareRecommendGroups() {
        // Always fetches, for the logged-in user.
        getRecommendGroups(null, true);
    }

    @Override
    public synchronized void clearCache() {
        // Only the logged-in user's groups and recommended answer are dropped, and their next read
        // fetches getGroupList again; other users' entries stay.
        groupsByUser.remove(UserStore.uid(null));
    }

    /**
     * Stores a group the server sent (the user is in it) and tells the screens: a new group as
     * created, a known one as changed. Returns a copy.
     */
    private GroupChatInfo<?> keep(StorageContext context, GroupChatInfo<?> info) {
        // Members are saved before the group is stored, so screens reacting to the events below
        // can find their profiles.
        rememberMembers(context, info);
        // Loading first lets added be judged against the full list; on an unloaded one every group
        // would look new.
        Groups groups = loaded(context);
        boolean added;
        synchronized (this) {
            // Decided under the same lock as the put, so two keeps of one new group post a single
            // create event.
            added = !groups.byId.containsKey(info.getGroupId());
            groups.put(info);
        }
        if (added) {
            EventBus.getDefault().post(new GroupChatInfoCreateEvent());
        }
        GroupChatInfoChangeEvent event = new GroupChatInfoChangeEvent();
        event.getGroupIds().add(info.getGroupId());
        EventBus.getDefault().post(event);
        // Returns a fresh copy with all members rather than info itself.
        return getGroupChatInfo(context, info.getGroupId(), null);
    }

    /**
     * Members the user's store does not know yet are kept there as short profiles, so group
     * notices and messages can name them.
     */
    private static void rememberMembers(StorageContext context, GroupChatInfo<?> info) {
        // A group without a member array saves nobody.
        if (info.getMembers() == null) {
            return;
        }
        UserStore store = UserStore.of(context);
        long self = UserStore.uid(context);
        for (GroupChatMember member : info.getMembers()) {
            // The user themself is skipped, and users already stored are not saved again, since
            // save would merge this short member profile into theirs and could post a change.
            if (member.getUserId() != self && store.get(member.getUserId()) == null) {
                store.save(member);
            }
        }
    }

    /**
     * Parses the answer as responseClass; nothing here catches errors from execute, so any it
     * throws reaches the public method's caller.
     */
    private static <T> T post(String action, Map<String, Object> params, Class<T> responseClass) {
        return RestClient.builder()
                .url(API + action)
                .params(params)
                .build(responseClass)
                .execute();
    }
}
