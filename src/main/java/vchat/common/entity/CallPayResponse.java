package vchat.common.entity;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of costByTime: the caller's diamond balance left after this minute of the call was paid.
 */
public class CallPayResponse extends BaseResponse {

    /**
     * The balance after the charge, not the amount charged.
     */
    private long diamond;

    public long getDiamond() {
        return diamond;
    }
}
