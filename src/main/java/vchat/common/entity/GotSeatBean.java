package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of AutoSit / AgreeSit / RefuseSit: the seat the user got.
 */
public class GotSeatBean extends BaseResponse {

    /**
     * Stays 0 when the answer carries no seat_id.
     */
    @SerializedName("seat_id")
    private int seat_id;

    public int getSeat_id() {
        return seat_id;
    }
}
