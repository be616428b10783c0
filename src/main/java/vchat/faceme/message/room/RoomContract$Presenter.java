package vchat.faceme.message.room;

import android.view.View;

import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.voice.RoomInfo;

/**
 * Presenter contract for a room screen; the package-private methods are meant for callers inside
 * this package.
 */
public abstract class RoomContract$Presenter extends ForegroundPresenter<RoomContract$ContractView> {

    /**
     * Room setup; releaseResources is its counterpart.
     */
    abstract void initRoom();

    abstract void releaseResources();

    public abstract void loadUserInfo(long userId);

    public abstract void enterRoom(RoomInfo room);

    public abstract void requestSeat(long seatId);

    public abstract void lockSeat(long seatId);

    /**
     * Takes both the user and the seat, so the kick targets a specific seat.
     */
    public abstract void kickSeatUser(long id, int seatId);

    public abstract void changeSeatState(int state);

    /**
     * exitRoom and leaveRoom are separate operations; keep callers on the one they use.
     */
    public abstract void exitRoom();

    public abstract void leaveRoom();

    public abstract void setSeatMic(long userId, int seatId);

    public abstract void refreshSeats();

    public abstract void refreshRoomInfo();

    public abstract void refreshGifts();

    public abstract void followUser(long userId);

    public abstract void blockUser(long userId);

    public abstract void unblockUser(long userId);

    public abstract void onSeatClick(View view, int seatId, long userId);

    public abstract void showUserCard(UserBase user);

    /**
     * isNotification marks the message as a room notice instead of plain chat.
     */
    public abstract void sendRoomMessage(String message, long userId, boolean isNotification);

    abstract void sendTextMessage(String message);

    public abstract void onUserSeatChanged(long userId, int seatId);

    public abstract void addFriend(User user);

    public abstract void inviteUser(long userId);

    public abstract void loadGifts(int type);

    public abstract void loadBanner();

    public abstract void loadSeats();

    public abstract void loadAdventure();

    public abstract void stopGame();
}
