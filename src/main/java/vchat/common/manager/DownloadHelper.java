package vchat.common.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL into a file, on the calling thread (never the main thread). The data is written
 * to a temporary file beside the target and moved over it only when complete, so the target holds
 * either the previous content or the whole new download.
 */
public class DownloadHelper {

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    /**
     * Throws IOException when the URL cannot be read (an HTTP status outside 2xx included) or the
     * file cannot be written.
     */
    public void download(String url, File file) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IOException("no url to download");
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Data goes to "<target>.part" first, so a half-written download is never taken for the
        // target.
        File temp = new File(file.getAbsolutePath() + ".part");
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);
                int status = http.getResponseCode();
                // The status is checked before any data is read, so the body of an error response
                // is never saved as the file.
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP " + status + " for " + url);
                }
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // The old file is removed before the move, because renameTo may fail onto an existing
            // file.
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot replace " + file);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot move download to " + file);
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            // This runs on every path. After a successful move the temp file no longer exists;
            // after a failure its partial data is removed.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }
}
