package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One kind of gift a user received and how many of it (GetUserGiftStat).
 */
public class ReceiveGift {

    @SerializedName("gift_id")
    public long giftId;
    public String name;
    public String icon;
    /**
     * How many of this gift arrived; stays 0 when the answer leaves it out.
     */
    public int count;
}
