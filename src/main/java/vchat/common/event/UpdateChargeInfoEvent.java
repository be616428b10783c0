package vchat.common.event;

import vchat.common.entity.ChargeInfo;

/**
 * The charge info for the chat with the user of ryId changed; setTargetId sets the same ryId.
 */
public class UpdateChargeInfoEvent {
    private String ryId;
    /**
     * Null until setChargeInfo is called before posting.
     */
    private ChargeInfo chargeInfo;

    public String getRyId() {
        return ryId;
    }

    public void setRyId(String ryId) {
        this.ryId = ryId;
    }

    /**
     * Both setters write ryId, so the later of the two calls wins.
     */
    public void setTargetId(String targetId) {
        this.ryId = targetId;
    }

    public ChargeInfo getChargeInfo() {
        return chargeInfo;
    }

    public void setChargeInfo(ChargeInfo chargeInfo) {
        this.chargeInfo = chargeInfo;
    }
}
