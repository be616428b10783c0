package vchat.common.event;

/**
 * A game gift changed a seat of the voice room; the position set by the publisher is the seat
 * read back by the subscriber.
 */
public class GameGiftEvent {
    private int position;

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Returns the seat position stored by setPosition, despite the getter's name.
     */
    public int getGameGift() {
        return position;
    }
}
