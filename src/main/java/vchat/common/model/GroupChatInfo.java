package vchat.common.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A group chat as the app keeps it: the server's group id, the RongCloud id its conversation runs
 * under, name, owner, whether the user muted it, and the members (as many as were
 * asked for; ArrayList). Callers hold it as GroupChatInfo&lt;?&gt;; no member uses the type
 * parameter.
 */
public class GroupChatInfo<T> {

    @SerializedName("group_id")
    private long groupId;
    @SerializedName("ry_id")
    private String rongyunGroupId;
    private String name;
    @SerializedName("owner_id")
    private long ownerId;
    private boolean muted;
    /**
     * Starts empty, so a group read from JSON without a members field has an empty list.
     */
    private ArrayList<GroupChatMember> members = new ArrayList<>();

    public long getGroupId() {
        return groupId;
    }

    /** The RongCloud id of the group's conversation. */
    public String getRongyunGroupId() {
        return rongyunGroupId;
    }

    public String getName() {
        return name;
    }

    /** The group's name, or when it has none the first members' names, comma separated. */
    public String getDisplayName() {
        // When the name is set, or members is null, the name is returned as it is, which may
        // itself be null.
        if (!TextUtils.isEmpty(name) || members == null) {
            return name;
        }
        StringBuilder names = new StringBuilder();
        // At most the first four members are used, so six members A to F give "A, B, C, D".
        for (int i = 0; i < members.size() && i < 4; i++) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(members.get(i).getShowRemarkName());
        }
        return names.toString();
    }

    public long getOwnerId() {
        return ownerId;
    }

    public boolean isMuted() {
        return muted;
    }

    public List<GroupChatMember> getMembers() {
        // The stored list itself is returned, so changes to it change the group.
        return members;
    }
}
