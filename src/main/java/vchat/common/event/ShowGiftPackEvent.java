package vchat.common.event;

/**
 * The gift pack with giftId should be shown in the voice room.
 */
public class ShowGiftPackEvent {
    /**
     * Fixed at construction; the id of the gift pack to show.
     */
    private final int giftId;

    public ShowGiftPackEvent(int giftId) {
        this.giftId = giftId;
    }

    public int getGiftId() {
        return giftId;
    }
}
