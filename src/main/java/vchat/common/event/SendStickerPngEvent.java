package vchat.common.event;

/**
 * A sticker image should be sent in the open conversation.
 */
public class SendStickerPngEvent {
    /**
     * Null until setSticker is called with the sticker to send.
     */
    private String sticker;

    public String getSticker() {
        return sticker;
    }

    public void setSticker(String sticker) {
        this.sticker = sticker;
    }
}
