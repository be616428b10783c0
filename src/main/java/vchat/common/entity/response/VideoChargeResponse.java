package vchat.common.entity.response;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of VideoMatchCharge: how many free matches the user has left today after this match was
 * charged.
 */
public class VideoChargeResponse extends BaseResponse {

    /**
     * Unannotated, so the key today_free_match is read by the field name.
     */
    private int today_free_match;

    public int getToday_free_match() {
        return today_free_match;
    }
}
