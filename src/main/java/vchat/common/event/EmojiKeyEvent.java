package vchat.common.event;

/**
 * A key (the emoji panel's delete key) was pressed for the input field; both getters give the
 * same key code.
 */
public class EmojiKeyEvent {
    private int key;

    public EmojiKeyEvent(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * Returns the same code as getKey, so either getter may be used.
     */
    public int getKeyEvent() {
        return key;
    }
}
