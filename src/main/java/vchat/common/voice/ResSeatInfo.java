/*
 * Gson fills each field from the room's "seats" array; ResRoomInfo.toRoomInfo copies them, in this
 * same order, into a SeatInfo, which is the seat the app then changes in place.
 */
package vchat.common.voice;

import com.google.gson.annotations.SerializedName;

import vchat.common.entity.RoomUser;

/**
 * A seat as the server sends it inside a room (see ResRoomInfo).
 */
public class ResSeatInfo {

    @SerializedName("seat_id")
    private int seatId;
    @SerializedName("mic_status")
    private int micStatus;
    @SerializedName("seat_status")
    private int seatStatus;
    @SerializedName("extra")
    private int extra;
    /**
     * Null or user id 0 for an empty seat, as SeatInfo reads it.
     */
    @SerializedName("user")
    private RoomUser user;

    public int getSeatId() {
        return seatId;
    }

    public int getMicStatus() {
        return micStatus;
    }

    public int getSeatStatus() {
        return seatStatus;
    }

    public int getExtra() {
        return extra;
    }

    public RoomUser getUser() {
        return user;
    }
}
