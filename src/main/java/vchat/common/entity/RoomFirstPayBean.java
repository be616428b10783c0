package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of checkIsVoiceRoomFirstPay: whether the user has never paid in a voice room yet, so the
 * first-pay offer applies.
 */
public class RoomFirstPayBean {

    /**
     * false when the key is missing, so a missing answer does not offer the first-pay deal.
     */
    @SerializedName("is_first_pay")
    private boolean is_first_pay;

    public boolean getIs_first_pay() {
        return is_first_pay;
    }
}
