package vchat.common.entity;

/**
 * The member who acted in a group notice (who created, invited, removed or renamed), filled from
 * the local contact store: ids and the name this user shows for them in the group.
 */
public class ChatContractBean {

    public long user_id;
    public String ry_id;
    public String nickname;

    /**
     * No remark lookup happens here; nickname is returned even when it is null.
     */
    public String getShowRemarkName() {
        return nickname;
    }
}
