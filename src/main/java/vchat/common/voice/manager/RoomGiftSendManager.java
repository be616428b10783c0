package vchat.common.voice.manager;

/**
 * Keeps the gift combo of the voice room joined: how many times the same gift has been sent in a
 * row. Everything is dropped when the combo ends or the room is left.
 */
public class RoomGiftSendManager {

    private int comboTimes;

    private RoomGiftSendManager() {
    }

    public static RoomGiftSendManager getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized int getComboTimes() {
        return comboTimes;
    }

    public synchronized void clear() {
        comboTimes = 0;
    }

    private static final class Holder {
        static final RoomGiftSendManager INSTANCE = new RoomGiftSendManager();
    }
}
