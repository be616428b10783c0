package vchat.common.manager;

/**
 * The user's VIP state or diamond balance changed: info is the new state, oldVipInfo the one
 * before (null when none was kept). autoCall is set when a recharge brought free video calls,
 * which are then used at once.
 */
public class VipChangeEvent {

    /**
     * Any state other than STATE_REFRESH counts as a paid change; see isPaySuccess.
     */
    public static final int STATE_REFRESH = 0;
    public static final int STATE_VIP_RECHARGE = 1;
    public static final int STATE_DIAMOND_RECHARGE = 2;

    private final VipManager.VipInfo info;
    private final VipManager.VipInfo oldVipInfo;
    private final int state;
    /**
     * Set only for a paid change that added free video calls.
     */
    private final boolean autoCall;

    public VipChangeEvent(VipManager.VipInfo info, VipManager.VipInfo oldVipInfo, int state,
                          boolean autoCall) {
        this.info = info;
        this.oldVipInfo = oldVipInfo;
        this.state = state;
        this.autoCall = autoCall;
    }

    public VipManager.VipInfo getInfo() {
        return info;
    }

    public VipManager.VipInfo getOldVipInfo() {
        return oldVipInfo;
    }

    public int getState() {
        return state;
    }

    public boolean isAutoCall() {
        return autoCall;
    }

    public boolean isVipRecharge() {
        return state == STATE_VIP_RECHARGE;
    }

    public boolean isDiamondRecharge() {
        return state == STATE_DIAMOND_RECHARGE;
    }

    public boolean isPaySuccess() {
        // Both recharge states count as a successful payment.
        return state != STATE_REFRESH;
    }
}
