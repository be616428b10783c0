package vchat.faceme.message.contract;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import vchat.common.entity.GiftBean;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * The voice-room gift list: the gifts (type 1 panel), the balance, and handing the selected gift to
 * the hosting screen.
 */
public interface RoomGiftFragmentContract {

    interface View extends ForegroundView {
        void showGifts(ArrayList<GiftBean> gifts);

        /**
         * There are no gifts to list.
         */
        void showEmptyGifts();

        /**
         * The balance shown with the list.
         */
        void setVipInfo(VipManager.VipInfo vipInfo);
    }

    abstract class Presenter extends ForegroundPresenter<View> {
        /** Loads the VIP info (balance). */
        public abstract void loadGifts();

        /** Loads the gift list. */
        public abstract void refreshGifts();

        /** Refreshes the shared VIP state. */
        public abstract void loadRoomGifts();

        /**
         * type selects the panel; the voice-room list is type 1. The gifts are handed on through
         * fragment to the hosting screen.
         */
        public abstract void sendGift(Fragment fragment, int type, ArrayList<GiftBean> gifts);
    }
}
