package vchat.common.provider.group_chat;

import com.alibaba.android.arouter.facade.template.IProvider;

import java.util.List;
import java.util.Map;

import vchat.common.entity.response.RecommendGroupResponse;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.StorageContext;

/**
 * The group-chat module's service: the user's groups (kept locally, refreshed from the server),
 * joining, leaving and editing them, and the recommended groups. A null StorageContext means the
 * logged-in user. memberLimit is how many members to load with each group (null: all of them).
 * No class in the tree implements it yet.
 */
public interface IGroupChatProvider extends IProvider {

    /** The stored group with this RongCloud group id, or null. */
    GroupChatInfo<?> getGroupChatInfo(StorageContext context, String rongyunGroupId, Integer memberLimit);

    /** The stored group, or null. */
    GroupChatInfo<?> getGroupChatInfo(StorageContext context, long groupId, Integer memberLimit);

    /** The stored groups among these RongCloud group ids, keyed by RongCloud group id. */
    Map<String, GroupChatInfo> getGroupChatInfos(StorageContext context, List<String> rongyunGroupIds, Integer memberLimit);

    /** Loads the group from the server, stores and returns it. */
    GroupChatInfo<?> fetchGroupChatInfo(StorageContext context, String rongyunGroupId);

    /** Whether the group is stored locally. */
    boolean hasGroupChat(StorageContext context, String rongyunGroupId);

    /** The groups the user is in. */
    List<GroupChatInfo<?>> getGroupChatList(StorageContext context, Integer memberLimit);

    /** The groups the user is in, as getGroupChatList. */
    List<GroupChatInfo> getGroupList(StorageContext context, Integer memberLimit);

    /**
     * How many groups the user is in. The list is loaded first when it is not kept.
     */
    int getGroupCount(StorageContext context);

    /**
     * Members of the stored group, or 0 when the group is not stored.
     */
    int getMemberCount(StorageContext context, long groupId);

    /**
     * Answered from the kept groups, without asking the server.
     */
    boolean isInGroup(StorageContext context, long groupId);

    /**
     * False when the group is not stored.
     */
    boolean isGroupMuted(StorageContext context, long groupId);

    /**
     * Sets the group's mute on the server and stores the group it returns.
     */
    void setDoNotDisturb(StorageContext context, long groupId, boolean mute);

    /**
     * Joins on the server and stores the returned group as one the user is in.
     */
    void joinGroup(StorageContext context, long groupId);

    /** Creates a group of the user and these users; stores and returns it. */
    GroupChatInfo<?> createGroup(StorageContext context, List<Long> userIds);

    /** Adds these users to the group; stores and returns the group. */
    GroupChatInfo<?> addMembers(StorageContext context, long groupId, List<Long> userIds);

    /** Removes these members from the group (its owner only); stores and returns the group. */
    GroupChatInfo<?> removeMembers(StorageContext context, long groupId, List<Long> userIds);

    /**
     * Leaves on the server, then drops the kept group. The remove event is posted even when the
     * group was not kept.
     */
    void quitGroup(StorageContext context, long groupId);

    /** Changes the given fields of the group; a null argument leaves that field as it is. */
    void updateGroupInfo(StorageContext context, long groupId, String name, String avatar, String notice);

    /** Deletes the locally kept messages of a group the user is no longer in. */
    void deleteGroupMessages(StorageContext context, String rongyunGroupId);

    /** The recommended groups: loaded from the server when refresh is true, else the copy kept. */
    RecommendGroupResponse getRecommendGroups(StorageContext context, boolean refresh);

    /** Fetches the recommended groups ahead of their screen. */
    void prepareRecommendGroups();

    /** Drops the locally kept groups, so the next read loads them again. */
    void clearCache();
}
