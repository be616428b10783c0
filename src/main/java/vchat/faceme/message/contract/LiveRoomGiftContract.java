package vchat.faceme.message.contract;

import java.util.ArrayList;

import vchat.common.entity.GiftBean;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * The gift panel of the night club and of calls: three gifts, the balance, sending to the host or
 * the peer.
 */
public interface LiveRoomGiftContract {

    interface View extends ForegroundView {
        /**
         * The panel's gifts, three of them.
         */
        void showGifts(ArrayList<GiftBean> gifts);

        void showVipInfo(VipManager.VipInfo info);

        /** The panel closes. */
        void showEmpty();

        /**
         * Called once a send succeeds.
         */
        void onGiftSent();
    }

    /**
     * Presentr, as named; it adds nothing to ForegroundPresenter.
     */
    abstract class Presentr extends ForegroundPresenter<View> {
    }
}
