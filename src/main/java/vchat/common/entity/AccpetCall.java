package vchat.common.entity;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of acceptCall: whether the call being accepted is still going on at the server (the
 * caller may have hung up meanwhile), so the callee joins the channel only when it is.
 */
public class AccpetCall extends BaseResponse {

    /**
     * Reads false when the answer lacks the field, so then no channel is joined.
     */
    private boolean active;

    public boolean isActive() {
        return active;
    }
}
