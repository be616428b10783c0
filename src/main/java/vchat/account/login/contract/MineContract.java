package vchat.account.login.contract;

import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

public interface MineContract {

    interface View extends ForegroundView {
        /** The flag image address of the user's country (from loadCountryName). */
        void showNickname(String flag);

        /**
         * coin is the balance from the VIP info.
         */
        void showBalance(long coin);

        /** null when the VIP info could not be fetched and none is known yet. */
        void showVipInfo(VipManager.VipInfo vipInfo);
    }

    abstract class Presenter extends ForegroundPresenter<View> {
        public abstract void loadBalance();

        /**
         * nation is the country id; nothing is shown for an unknown id.
         */
        public abstract void loadCountryName(int nation);

        public abstract void loadVipInfo();
    }
}
