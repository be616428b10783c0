package vchat.faceme.message.model;

/**
 * One picture or video of the device album, as listed on the chat album screen.
 */
public class AlbumBean {
    /**
     * The media store row id. The album grid sorts by it, largest first.
     */
    public long id;
    public String path;
    public boolean isVideo;
    /** Video length in milliseconds; 0 for pictures. */
    public long duration;
    /** For videos, the file the thumbnail is made from (the video itself). */
    public String thumbnailPath;
    /**
     * Whether the grid shows the item as picked.
     */
    public boolean selected;
}
