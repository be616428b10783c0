/*
 * Mutable holder: the publisher sets the deleted friend's id, and subscribers read it.
 */
package vchat.common.event;

/**
 * A friend was deleted.
 */
public class DeleteFriendEvent {
    private long userId;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
