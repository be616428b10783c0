package vchat.faceme.message.contract;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import vchat.common.entity.GiftBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * The private-chat gift picker: the gift list, the balance after a recharge, and handing the
 * selected gift to the hosting screen.
 */
public interface GiftFragmentContract {

    interface View extends ForegroundView {
        void showGifts(ArrayList<GiftBean> gifts);

        /** The list could not be loaded: the empty hint shows. */
        void showLoadError();

        /**
         * Carries the balance, shown again after a recharge.
         */
        void showVipInfo(VipManager.VipInfo vipInfo);
    }

    abstract class Presenter extends ForegroundPresenter<View> {
        /** Loads the gift list. */
        public abstract void loadGifts();

        /** Loads the VIP info (balance). */
        public abstract void loadVipInfo();

        /**
         * Hands the gifts from the picker fragment on to the hosting screen, for userBase, the
         * chosen user.
         */
        public abstract void sendGift(Fragment fragment, ArrayList<GiftBean> gifts, UserBase userBase);
    }
}
