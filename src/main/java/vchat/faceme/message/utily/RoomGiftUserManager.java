package vchat.faceme.message.utily;

/**
 * The receiver chosen in the voice-room gift panel, as a position in its user row; the row's
 * adapter marks the user at this position.
 */
public class RoomGiftUserManager {

    private static final RoomGiftUserManager INSTANCE = new RoomGiftUserManager();

    /**
     * Starts at 0, the first user in the row. The single instance keeps the position between panel
     * openings until it is set again.
     */
    private int selectedPosition = 0;

    private RoomGiftUserManager() {
    }

    public static RoomGiftUserManager getInstance() {
        return INSTANCE;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
