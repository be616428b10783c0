package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A gift as voice-room gift messages carry it ("gift_info" of ROOM_GIFT): isEffect is 1 when
 * effectUrl holds a full-screen effect; a combo gift may be sent again and again in a row.
 */
public class RoomGift {

    @SerializedName("id")
    private int id;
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

    public int getIsEffect() {
        return isEffect;
    }

    public String getEffectUrl() {
        return effectUrl;
    }

    public boolean isComboSupport() {
        return isCombo == 1;
    }
}
