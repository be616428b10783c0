package vchat.common.voice;

import vchat.common.entity.RoomUser;

/**
 * One seat of a voice room as the app keeps it: seatStatus 1 open / 0 closed, micStatus 1 on / 0
 * off, the seated user (null or user id 0 for an empty seat) and the server's extra value.
 */
public class SeatInfo {

    /**
     * The seat id is fixed; the other fields change as seat notices arrive.
     */
    private int seatId;
    private int micStatus;
    private int seatStatus;
    private int extra;
    private RoomUser user;

    public SeatInfo(int seatId, int micStatus, int seatStatus, int extra, RoomUser user) {
        this.seatId = seatId;
        this.micStatus = micStatus;
        this.seatStatus = seatStatus;
        this.extra = extra;
        this.user = user;
    }

    public int getSeatId() {
        return seatId;
    }

    public int getMicStatus() {
        return micStatus;
    }

    public void setMicStatus(int micStatus) {
        this.micStatus = micStatus;
    }

    public int getSeatStatus() {
        return seatStatus;
    }

    public void setSeatStatus(int seatStatus) {
        this.seatStatus = seatStatus;
    }

    public int getExtra() {
        return extra;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    /**
     * Null, or a user with id 0, when the seat is empty; callers check both.
     */
    public RoomUser getUser() {
        return user;
    }

    /**
     * Null empties the seat, as RoomInfo.clearUserSeat does.
     */
    public void setUser(RoomUser user) {
        this.user = user;
    }
}
