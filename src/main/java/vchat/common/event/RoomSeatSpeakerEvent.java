package vchat.common.event;

/**
 * The speaking state of the seat at position changed.
 */
public class RoomSeatSpeakerEvent {
    private int position;

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Returns the seat position stored by setPosition, despite the plural name.
     */
    public int getSpeakers() {
        return position;
    }
}
