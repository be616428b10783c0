package vchat.common.im.bean;

/**
 * A picture or video picked in the chat album, to be sent as a message: the file, the video's
 * thumbnail (empty for pictures) and the video's duration in milliseconds.
 */
public class MessageMediaContent {
    /**
     * mediaType holds MEDIA_TYPE_IMAGE or MEDIA_TYPE_VEDIO; nothing checks this, and a new object
     * has 0.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VEDIO = 2;

    private int mediaType;
    private String mediaPath;
    private String thumbnail;
    /**
     * Milliseconds; stays 0 for pictures.
     */
    private long duration;

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
