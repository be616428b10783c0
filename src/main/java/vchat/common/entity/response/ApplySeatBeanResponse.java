package vchat.common.entity.response;

import com.google.gson.annotations.SerializedName;
import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of ApplySit: the seat the request was filed for, now waiting for the owner.
 */
public class ApplySeatBeanResponse extends BaseResponse {

    /**
     * 0 when the answer carries no seat_id.
     */
    @SerializedName("seat_id")
    private int seat_id;

    public int getSeat_id() {
        return seat_id;
    }
}
