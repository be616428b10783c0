package vchat.faceme.message.utily;

import java.util.ArrayList;
import java.util.List;

import vchat.common.widget.QttVideoView;

/**
 * Players kept for GIF (looping video) messages while a chat is open; the chat releases them all
 * when it closes.
 */
public class GifVideoViewCacheManager {
    /**
     * Static, so kept players outlive any one chat screen until release is called.
     */
    private static final List<QttVideoView> PLAYERS = new ArrayList<>();

    /** Stops and frees every kept player. */
    public static void release() {
        for (QttVideoView player : PLAYERS) {
            player.stop();
            player.destroy();
        }
        // Emptied after stopping, so a second release does nothing.
        PLAYERS.clear();
    }
}
