package vchat.faceme.message.room;

import android.view.View;

import vchat.common.entity.GiftInfo;
import vchat.common.entity.VoiceRoomBannerInfo;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;
import vchat.common.voice.Adventure;
import vchat.common.voice.RoomInfo;
import vchat.common.voice.SeatInfo;

/**
 * Contract of the voice room screen (VoiceRoomActivity) and its presenter (RoomPresenter).
 */
public interface RoomContract {

    /**
     * View callbacks a room presenter uses to push room state, gifts, balance and game status to
     * the screen.
     */
    interface ContractView extends ForegroundView {
        void onRoomClosed();

        void onRoomReset();

        void showGift(GiftInfo giftInfo);

        void showVipInfo(VipManager.VipInfo info);

        void showBanner(VoiceRoomBannerInfo info);

        /** A null adventure means the round is over and its views go away. */
        void showAdventure(Adventure adventure);

        void showGameStatus(boolean enableGame);

        /**
         * Tells the view whether the first-payment offer applies.
         */
        void setFirstPay(boolean firstPay);

        /** The user picked a seat's user to give a gift to. */
        void onSeatGiftClick(SeatInfo seatInfo);
    }

    /**
     * Presenter contract for a room screen; the package-private methods are meant for callers
     * inside this package.
     */
    abstract class Presenter extends ForegroundPresenter<ContractView> {

        /** Plays the finger-guessing game in the room's chat. */
        abstract void initRoom();

        /** Rolls the dice in the room's chat. */
        abstract void releaseResources();

        /**
         * This method, initRoom and releaseResources are package-private and abstract. Only a
         * subclass in this package can implement them and be concrete.
         */
        abstract void sendTextMessage(String message);

        public abstract void requestSeat(long userId);

        public abstract void lockSeat(long roomId);

        public abstract void kickSeatUser(long userId, int seatId);

        public abstract void changeSeatState(int seatIndex);

        public abstract void exitRoom(long roomId);

        public abstract void leaveRoom();

        public abstract void switchSeat(long roomId, int seatId);

        public abstract void refreshRoomInfo();

        public abstract void refreshGifts();

        public abstract void followUser(long userId);

        public abstract void blockUser(long roomId);

        public abstract void unblockUser(long userId);

        public abstract void onSeatClick(View view, int seatIndex, long roomId);

        public abstract void showUserCard(UserBase user);

        /**
         * isTemplate marks the announcement to be kept as the owner's template.
         */
        public abstract void sendRoomMessage(String message, long roomId, boolean isTemplate);

        public abstract void onUserSeatChanged(long roomId, int seatId);

        public abstract void addFriend(User user);

        public abstract void inviteUser(long roomId);

        public abstract void loadGifts(int giftId);

        public abstract void loadBanner();

        public abstract void loadSeats();

        public abstract void loadAdventure();

        public abstract void stopGame();

        public abstract void loadVipInfo();

        public abstract void saveRoomInfo(RoomInfo roomInfo);

        public abstract void sendComboGift();
    }
}
