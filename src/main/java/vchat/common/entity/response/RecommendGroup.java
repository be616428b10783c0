package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;

import vchat.common.model.GroupChatInfo;

/**
 * A recommended group, and whether the user is already in it (1) or not (0).
 */
public class RecommendGroup {

    @SerializedName("group_info")
    private GroupChatInfo<?> groupInfo;
    @SerializedName("is_in")
    private int isIn;

    public GroupChatInfo<?> getGroupInfo() {
        return groupInfo;
    }

    public int getIsIn() {
        return isIn;
    }

    /**
     * Writable, so the held answer can be updated in place; 1 means joined, 0 not.
     */
    public void setIsIn(int isIn) {
        this.isIn = isIn;
    }
}
