package vchat.common.event;

import vchat.common.greendao.im.ImFreeGiftBean;

/**
 * A free-gift message arrived in the conversation with targetId.
 */
public class FreeGiftEvent {
    private String targetId;
    private ImFreeGiftBean freeGift;

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /**
     * The gift belongs to the conversation set through setTargetId, so set both together.
     */
    public void setFreeGift(ImFreeGiftBean freeGift) {
        this.freeGift = freeGift;
    }
}
