package vchat.common.util;

import android.media.MediaPlayer;

import java.io.File;

/**
 * The app's one voice player: playing a file stops whatever played before. The completion
 * listener hears the end of the file; stop() ends playback without calling it.
 */
public final class VoicePlayerUtil {

    private static final VoicePlayerUtil INSTANCE = new VoicePlayerUtil();

    private MediaPlayer mediaPlayer;
    private String playPath = "";

    private VoicePlayerUtil() {
    }

    public static VoicePlayerUtil getInstance() {
        return INSTANCE;
    }

    public void play(File file) {
        play(file, null);
    }

    public synchronized void play(File file, MediaPlayer.OnCompletionListener listener) {
        // Stopping first means two files never play at once, and the old player is released before
        // the new one is made.
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(mp -> {
                synchronized (VoicePlayerUtil.this) {
                    // Only the player still held is released. A late completion from a player that
                    // a later play replaced cannot free the newer one.
                    if (mediaPlayer == mp) {
                        release();
                    }
                }
                // The listener runs after the lock is left. When mp was the current player it is
                // already released here, and getMediaPlayer() returns null.
                if (listener != null) {
                    listener.onCompletion(mp);
                }
            });
            player.prepare();
            player.start();
            // The fields are set only once start succeeded. On failure they keep what stop() left:
            // null and "".
            mediaPlayer = player;
            playPath = file.getAbsolutePath();
        } catch (Exception e) {
            // Any failure in setDataSource, prepare or start frees the new player. Nothing then
            // plays and the listener is never called.
            player.release();
        }
    }

    public synchronized void stop() {
        if (mediaPlayer != null) {
            try {
                // stop() throws in states such as error; the player is released either way.
                mediaPlayer.stop();
            } catch (IllegalStateException ignore) {
            }
            release();
        }
    }

    private void release() {
        mediaPlayer.release();
        mediaPlayer = null;
        playPath = "";
    }

    /** The player while a file plays, else null. */
    public synchronized MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /** The path of the file playing, "" when none. */
    public synchronized String getPlayPath() {
        return playPath;
    }

    /** Length of the file playing in ms, 0 when none. */
    public synchronized int getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    public synchronized int getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }
}
