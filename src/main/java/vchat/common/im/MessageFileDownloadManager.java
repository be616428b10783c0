/*
 * Copies a message's media to savePath, on a new thread for each call. An http(s) url is streamed
 * from an HttpURLConnection; a file: url or a plain path is read from the local file. Both are
 * written to savePath plus ".part", which replaces the target only once the copy has finished.
 * Progress after each read, then success with the absolute path or failure with the thrown error,
 * are posted to the main thread through one shared Handler, so listener code can touch views.
 */
package vchat.common.im;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a message's media file (image, video, voice) to a local path on a background thread.
 * http(s) urls are downloaded; file urls and plain paths are copied. The listener is called on
 * the main thread.
 */
public class MessageFileDownloadManager {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface IMessageDownload {
        void onSuccess(String filePath);

        void onFailure(Throwable t);

        void onProgress(int progress, int total);
    }

    /**
     * Writes to a temporary file next to savePath and renames it when complete, so a half-written
     * file is never taken for a finished download.
     */
    public void download(final String url, final String savePath, final IMessageDownload listener) {
        new Thread(() -> {
            File target = new File(savePath);
            File part = new File(savePath + ".part");
            try {
                File dir = target.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                InputStream in;
                int total;
                HttpURLConnection connection = null;
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    // Any status outside 200-299, such as 404 or 304, fails the download before a
                    // .part file is opened.
                    if (connection.getResponseCode() / 100 != 2) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                    }
                    // This is -1 when the server sends no length, and onProgress then gets -1 as
                    // its total, so no percentage can be computed from it.
                    total = connection.getContentLength();
                    in = connection.getInputStream();
                } else {
                    String path = url.startsWith("file:") ? Uri.parse(url).getPath() : url;
                    File source = new File(path);
                    // File.length() is 0 for a missing file; the FileInputStream below then
                    // throws, and the failure path runs.
                    total = (int) source.length();
                    in = new FileInputStream(source);
                }
                try (InputStream input = in; OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int done = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // The values are copied into finals because the posted lambda runs later
                        // on the main thread, after done may have grown.
                        final int progress = done;
                        final int max = total;
                        MAIN.post(() -> listener.onProgress(progress, max));
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // renameTo may not replace an existing file on every platform, so an older copy is
                // removed first.
                if (target.exists()) {
                    target.delete();
                }
                if (!part.renameTo(target)) {
                    throw new IOException("cannot move download to " + savePath);
                }
                MAIN.post(() -> listener.onSuccess(target.getAbsolutePath()));
            } catch (Throwable t) {
                // Removes the partial file. An existing target is kept unless the failure came
                // after its delete above.
                part.delete();
                MAIN.post(() -> listener.onFailure(t));
            }
        }, "message-download").start();
    }
}
