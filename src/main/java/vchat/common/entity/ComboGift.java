package vchat.common.entity;

/**
 * A gift being sent in the voice room: count times giftBean from fromUser to toUser, who sits on
 * seatId of room roomId. A combo gift is kept after its first send so a tap can send it again.
 */
public class ComboGift {

    /**
     * Gifts in this send; the cost is count times the gift's price, e.g. 5 at 20 diamonds is 100.
     */
    private int count;
    private RoomGift giftBean;
    private long roomId;
    private int seatId;
    private RoomUser fromUser;
    private RoomUser toUser;

    /** The panel's gift as the room's gift messages carry it. */
    public static RoomGift getFromGiftBean(GiftBean bean) {
        return RoomGift.of(bean);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public RoomGift getGiftBean() {
        return giftBean;
    }

    public void setGiftBean(RoomGift giftBean) {
        this.giftBean = giftBean;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public int getSeatId() {
        return seatId;
    }

    public void setSeatId(int seatId) {
        this.seatId = seatId;
    }

    public RoomUser getFromUser() {
        return fromUser;
    }

    public void setFromUser(RoomUser fromUser) {
        this.fromUser = fromUser;
    }

    public RoomUser getToUser() {
        return toUser;
    }

    public void setToUser(RoomUser toUser) {
        this.toUser = toUser;
    }
}
