/*
 * Holds the peer's user id and the new charge info as a mutable pair. Both start empty, 0 and
 * null, until the setters are called.
 */
package vchat.common.event;

import vchat.common.entity.ChargeInfo;

/**
 * The charge info for chatting with userId changed.
 */
public class UserChargeInfoChangeEvent {
    private long userId;
    private ChargeInfo chargeInfo;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public ChargeInfo getChargeInfo() {
        return chargeInfo;
    }

    public void setChargeInfo(ChargeInfo chargeInfo) {
        this.chargeInfo = chargeInfo;
    }
}
