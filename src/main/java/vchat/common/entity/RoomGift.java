package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A gift as voice-room gift messages carry it ("gift_info" of ROOM_GIFT): its picture, name and
 * price in diamonds; isEffect is 1 when effectUrl holds a full-screen effect; a combo gift may be
 * sent again and again in a row.
 */
public class RoomGift {

    @SerializedName("id")
    private int id;
    @SerializedName("gift_name")
    private String giftName;
    @SerializedName("gift_url")
    private String giftUrl;
    @SerializedName("gift_price")
    private int giftPrice;
    @SerializedName("is_effect")
    private int isEffect;
    @SerializedName("effect_url")
    private String effectUrl;
    /** 1 when the gift may be sent as a combo. */
    @SerializedName("is_combo")
    private int isCombo;

    public int getId() {
        return id;
    }

    public String getGiftName() {
        return giftName;
    }

    public String getGiftUrl() {
        return giftUrl;
    }

    public int getGiftPrice() {
        return giftPrice;
    }

    /**
     * Returns the raw value; only 1 means effectUrl holds an effect.
     */
    public int getIsEffect() {
        return isEffect;
    }

    public String getEffectUrl() {
        return effectUrl;
    }

    public boolean isComboSupport() {
        return isCombo == 1;
    }

    /** The panel's gift (GetGiftTools) as a room gift message carries it. */
    static RoomGift of(GiftBean bean) {
        RoomGift gift = new RoomGift();
        gift.id = bean.getId();
        gift.giftName = bean.getGitfName();
        gift.giftUrl = bean.getGiftUrl();
        gift.giftPrice = bean.getGiftPrice();
        // Copied as the raw int, so 1 still means effectUrl holds an effect.
        gift.isEffect = bean.getIsEffect();
        gift.effectUrl = bean.getEffectUrl();
        // The panel gift has a boolean; the message form stores 1 or 0, which isComboSupport reads
        // back as true for 1.
        gift.isCombo = bean.isComboSupport() ? 1 : 0;
        return gift;
    }
}
