package vchat.common.event;

/**
 * An emoji was picked and should be appended to the input field.
 */
public class AddEmojiEvent {
    /**
     * The emoji text, fixed by the constructor and appended as given.
     */
    private String emoji;

    public AddEmojiEvent(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
