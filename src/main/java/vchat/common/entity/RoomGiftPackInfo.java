package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of GetGiftById: the voice-room gift pack with that id.
 */
public class RoomGiftPackInfo {

    /**
     * Null when the answer has no gift_info; check before calling
     * getGift_info().getProduct_info().
     */
    @SerializedName("gift_info")
    private GiftInfo gift_info;

    public GiftInfo getGift_info() {
        return gift_info;
    }
}
