/* Stand-in for SVGAPlayer 2.x (not served): SVGAParser. It reads the asset or the URL's bytes on a
 * worker thread and reports on the main thread: onComplete with an entity when the bytes could be
 * read, onError when not (missing asset, no context, unreachable URL). The movie is not decoded.
 * The shared parser gets its context from init, as the app's start hands it in. */
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SVGAParser {

    public static final Companion Companion = new Companion();

    private static final ExecutorService threadPoolExecutor = Executors.newCachedThreadPool();
    private static final SVGAParser mShareParser = new SVGAParser(null);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;

    public SVGAParser(Context context) {
        init(context);
    }

    public void init(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    public void decodeFromAssets(final String name, final ParseCompletion callback) {
        threadPoolExecutor.execute(() -> {
            if (mContext == null) {
                deliver(null, callback);
                return;
            }
            try (InputStream in = mContext.getAssets().open(name)) {
                deliver(readAll(in), callback);
            } catch (IOException e) {
                deliver(null, callback);
            }
        });
    }

    public void decodeFromURL(final URL url, final ParseCompletion callback) {
        threadPoolExecutor.execute(() -> {
            try (InputStream in = url.openStream()) {
                deliver(readAll(in), callback);
            } catch (IOException e) {
                deliver(null, callback);
            }
        });
    }

    /** Deprecated in 2.x in favour of decodeFromURL; same behaviour. */
    @Deprecated
    public void parse(URL url, ParseCompletion callback) {
        decodeFromURL(url, callback);
    }

    private void deliver(final byte[] data, final ParseCompletion callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            if (data != null) {
                // Any bytes that could be read give an entity here, unlike SVGAPlayer, which calls
                // onError when they are not a valid SVGA file.
                callback.onComplete(new SVGAVideoEntity());
            } else {
                callback.onError();
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static final class Companion {

        private Companion() {
        }

        public SVGAParser shareParser() {
            return mShareParser;
        }
    }

    public interface ParseCompletion {

        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }
}
