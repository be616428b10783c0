package vchat.common.entity.response;

import java.util.List;

import vchat.common.entity.ReceiveGift;

/**
 * GetUserGiftStat: the gifts a user received, one entry per kind of gift.
 */
public class ReceiveGiftsResponse {

    /**
     * Unannotated, so renaming this field changes the JSON key it is read from.
     */
    public List<ReceiveGift> gift_stat;
}
