package vchat.common.im.messagehandle;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import vchat.common.util.SavePathUtils;

/**
 * Media helpers for outgoing chat messages.
 */
public class MediaUtil {

    /**
     * Saves the first frame of the video as a JPEG named fileName in the image directory and
     * returns its path. Throws FileNotFoundException when the video gives no frame or the file
     * cannot be written.
     */
    public static String saveVideoThumbnail(String fileName, String videoPath) throws FileNotFoundException {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // Frame at time 0; the retriever may pick the nearest sync frame.
            frame = retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            frame = null;
        } finally {
            try {
                // Released in finally so the retriever is freed even when reading fails; its own
                // exception is dropped.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (frame == null) {
            throw new FileNotFoundException("no frame in " + videoPath);
        }
        File out = new File(SavePathUtils.getImageDir(), fileName);
        // An existing file with the same name is overwritten.
        FileOutputStream stream = new FileOutputStream(out);
        try {
            // JPEG quality 85 of 100.
            frame.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        return out.getAbsolutePath();
    }
}
