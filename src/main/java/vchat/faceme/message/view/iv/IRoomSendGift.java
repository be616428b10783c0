package vchat.faceme.message.view.iv;

import vchat.common.entity.GiftBean;

/**
 * A screen hosting the voice-room gift list: it sends the gift chosen there to its selected user.
 */
public interface IRoomSendGift {
    /**
     * The host sends count of giftBean to the user it has selected.
     */
    void sendGift(int count, GiftBean giftBean);
}
