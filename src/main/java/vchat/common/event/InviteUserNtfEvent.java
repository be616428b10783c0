package vchat.common.event;

import vchat.common.greendao.user.UserBase;

/**
 * A friend request arrived from user.
 */
public class InviteUserNtfEvent {
    /**
     * Final, set once by the constructor; the sender of the request.
     */
    public final UserBase user;

    public InviteUserNtfEvent(UserBase user) {
        this.user = user;
    }
}
