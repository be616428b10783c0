package vchat.common.event;

import java.util.List;

import vchat.common.im.bean.MessageMediaContent;

/**
 * Images and videos picked from the album should be sent in the open conversation.
 */
public class SendImagesEvent {
    private List<MessageMediaContent> medias;

    /**
     * Stored as given, not copied, so later changes to the list show here.
     */
    public void setMediaList(List<MessageMediaContent> medias) {
        this.medias = medias;
    }

    public List<MessageMediaContent> getMedias() {
        return medias;
    }
}
