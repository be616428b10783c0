package vchat.faceme.message.contract;

import vchat.common.entity.ChargeInfo;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * The private-chat gift screen: what chatting with the chosen user costs and the diamonds left.
 */
public interface GiftContract {

    interface View extends ForegroundView {
        /**
         * The price of chatting and the diamonds left, in one ChargeInfo.
         */
        void showChargeInfo(ChargeInfo chargeInfo);
    }

    /**
     * Presentr, as named; it adds nothing to ForegroundPresenter.
     */
    abstract class Presentr extends ForegroundPresenter<View> {
    }
}
