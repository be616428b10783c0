/*
 * A mutable bag that publishers fill through setters before posting; which fields matter depends
 * on type, and unset fields keep their defaults of null or 0.
 */
package vchat.common.event;

import vchat.common.entity.GiftBean;
import vchat.common.greendao.user.UserBase;

/**
 * Something happened in the night-club room; type says what: 0 forced out, 1 user joined, 2 user
 * left, 3 gift sent, 5 coin cost, 6 entered a room, 7 left the room.
 */
public class NightClubEvent {
    /**
     * The default 0 matches the forced-out code, so publishers of other kinds must set type
     * explicitly.
     */
    private int type;
    private UserBase relativeUser;
    private long time;
    private GiftBean gift;
    private UserBase fromUser;
    private UserBase toUser;
    /**
     * Kept apart from fromUser, so a sender can be named by id alone without a UserBase object.
     */
    private long fromUserId;
    private int coin;
    private int roomId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public UserBase getRelativeUser() {
        return relativeUser;
    }

    /**
     * Writes relativeUser, so getRelativeUser returns the user passed here.
     */
    public void setUser(UserBase user) {
        this.relativeUser = user;
    }

    public long getTime() {
        return time;
    }

    /**
     * Writes time, which getTime returns; no other setter touches it.
     */
    public void setJoinTime(long joinTime) {
        this.time = joinTime;
    }

    public GiftBean getGift() {
        return gift;
    }

    public void setGift(GiftBean gift) {
        this.gift = gift;
    }

    public UserBase getFromUser() {
        return fromUser;
    }

    public void setFromUser(UserBase fromUser) {
        this.fromUser = fromUser;
    }

    public void setToUser(UserBase toUser) {
        this.toUser = toUser;
    }

    public long getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }
}
