package vchat.common.entity;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of VideoMatchHangup: whether the match that just ended counted as a valid match (long
 * enough to be charged and listed).
 */
public class VideoMatchHangup extends BaseResponse {

    /**
     * Filled from the key validMatch; false when the answer leaves it out.
     */
    private boolean validMatch;

    public boolean isValidMatch() {
        return validMatch;
    }
}
