package vchat.common.event;

import vchat.common.entity.RoomUser;

/**
 * A VIP user joined the voice room.
 */
public class RoomJoinedVipUserEvent {
    /**
     * Null until setUser is called with the VIP user who joined.
     */
    private RoomUser user;

    public RoomUser getUser() {
        return user;
    }

    public void setUser(RoomUser user) {
        this.user = user;
    }
}
