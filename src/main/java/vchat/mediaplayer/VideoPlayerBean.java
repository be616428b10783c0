package vchat.mediaplayer;

import java.io.Serializable;

/**
 * What one viewer page plays or shows: remote url, local copy, cover and thumbnail.
 */
public class VideoPlayerBean implements Serializable {
    /**
     * All fields start null. Being Serializable, a bean can travel as an Intent or Bundle extra.
     */
    public String url;
    public String localPath;
    public String coverUrl;
    public String thumbUrl;
}
