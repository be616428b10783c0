package vchat.common.event;

import vchat.common.entity.RoomUser;
import vchat.common.im.bean.RoomOperation;

/**
 * An operation (close room, seat apply/invite...) happened in the voice room; the seat id set by
 * the publisher is the seat read back by getSeatIndex.
 */
public class RoomOperationEvent {
    private RoomOperation operation;
    /**
     * A long here, unlike the int roomId of NightClubEvent.
     */
    private long roomId;
    private RoomUser user;
    /**
     * 0 when setSeatId is never called.
     */
    private int seatIndex;

    public RoomOperation getOperation() {
        return operation;
    }

    public void setOperation(RoomOperation operation) {
        this.operation = operation;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public RoomUser getUser() {
        return user;
    }

    public void setUser(RoomUser user) {
        this.user = user;
    }

    public int getSeatIndex() {
        return seatIndex;
    }

    /**
     * Writes seatIndex; setSeatId and getSeatIndex are the matching pair.
     */
    public void setSeatId(int seatId) {
        this.seatIndex = seatId;
    }
}
