package vchat.common.event;

/**
 * A gift was sent in the voice room; combo says whether it supports combos.
 */
public class RoomSendGiftEvent {
    private boolean combo;

    /**
     * setComboSupport and isCombo are the pair for one field.
     */
    public void setComboSupport(boolean comboSupport) {
        this.combo = comboSupport;
    }

    public boolean isCombo() {
        return combo;
    }
}
