package vchat.faceme.message.bean;

import java.io.Serializable;

/**
 * One cell of a group's member grid: a member (type 0) with id, name and avatar, or an action
 * cell: 1 adds members, 2 removes members. Serializable, as the grid hands its list to the member
 * list screen.
 */
public class MemberInfo implements Serializable {

    public static final int TYPE_MEMBER = 0;
    public static final int TYPE_ADD = 1;
    public static final int TYPE_REMOVE = 2;

    public long userId;
    public String name;
    public String avatar;
    /**
     * One of the TYPE_ constants; only TYPE_MEMBER cells carry userId, name and avatar.
     */
    public int type;

    /**
     * The no-argument form makes a member cell (type 0).
     */
    public MemberInfo() {
        this(TYPE_MEMBER);
    }

    public MemberInfo(int type) {
        this.type = type;
    }
}
