package vchat.faceme.message.room;

import vchat.common.entity.GiftInfo;
import vchat.common.entity.VoiceRoomBannerInfo;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundView;
import vchat.common.voice.Adventure;
import vchat.common.voice.SeatInfo;

/**
 * View callbacks a room presenter uses to push room state, seats, gifts, balance and game status
 * to the screen.
 */
public interface RoomContract$ContractView extends ForegroundView {
    void onRoomClosed();
    void onRoomReset();
    void showSeat(SeatInfo seat);
    void showGift(GiftInfo giftInfo);
    void showVipInfo(VipManager.VipInfo info);
    void showBanner(VoiceRoomBannerInfo info);

    void showAdventure(Adventure adventure);
    void showGameStatus(boolean enableGame);

    /**
     * Tells the view whether the first-payment offer applies.
     */
    void setFirstPay(boolean firstPay);
}
