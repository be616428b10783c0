package vchat.common.event;

/**
 * Some invited users could not be added to the group with groupId.
 */
public class GroupEnterMissUserEvent {
    /**
     * 0 until setGroupId is called, so set it before posting.
     */
    private long groupId;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}
