/* Stand-in for the maker's in-house library com.kevin.core (not served): FaceImageView, the app's
 * image view. It shows local files (paths or file:// URIs), content:// and android.resource://
 * URIs and drawable resources, decoded down to the requested or laid-out size. A remote http(s)
 * URL shows the placeholder while it is fetched into a disk cache (cacheDir/face_image_cache,
 * one file per URL) on a background thread, then the image; if it cannot be fetched the
 * placeholder stays and the listener hears onLoadFailed. It can clip to a circle or rounded
 * corners, draw a border and blur the image. The static helpers give the cached file of a URL
 * and download one into the cache. */
package com.kevin.core.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.kevin.core.app.KlCore;
import com.kevin.core.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceImageView extends AppCompatImageView {

    /** Result of downloadImage; called on the download thread. */
    public interface IImageDownloadListener {
        void onSuccess(String path);

        void onFailed();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "FaceImageView-io");
        t.setDaemon(true);
        return t;
    });

    private Drawable placeholder;
    private int targetWidth;
    private int targetHeight;
    private boolean circle;
    private final float[] cornerRadii = new float[4]; // top-left, top-right, bottom-right, bottom-left
    private int borderColor;
    private int borderWidth;
    private int blurRadius;
    private OnImageLoadedListener listener;
    /** The source of the newest load; a finished download shows only if it is still this one. */
    private String source;

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FaceImageView(Context context) {
        super(context);
        init();
    }

    public FaceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FaceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    // ---- options ----

    public void setPlaceholder(Drawable drawable) {
        placeholder = drawable;
        if (getDrawable() == null) {
            setImageDrawable(drawable);
        }
    }

    public void setPlaceholder(int resId) {
        setPlaceholder(resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId));
    }

    public void placeholder(int resId) {
        setPlaceholder(resId);
    }

    /** Decode images down to about this size. */
    public void resize(int width, int height) {
        targetWidth = Math.max(width, 0);
        targetHeight = Math.max(height, 0);
    }

    public void setSize(int width, int height) {
        resize(width, height);
    }

    public void asCircle() {
        circle = true;
        invalidate();
    }

    public void setCornerRadius(int radius) {
        setCornerRadius(radius, radius, radius, radius);
    }

    public void setCornerRadius(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        cornerRadii[0] = topLeft;
        cornerRadii[1] = topRight;
        cornerRadii[2] = bottomRight;
        cornerRadii[3] = bottomLeft;
        invalidate();
    }

    public void setCornerRadii(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        setCornerRadius(topLeft, topRight, bottomRight, bottomLeft);
    }

    public void setRoundCorners(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        setCornerRadius(topLeft, topRight, bottomRight, bottomLeft);
    }

    public void setBorder(int color, int widthPx) {
        borderColor = color;
        borderWidth = Math.max(widthPx, 0);
        invalidate();
    }

    public void clearBorder() {
        borderWidth = 0;
        invalidate();
    }

    /** 0 = sharp; larger values blur images loaded from now on more. */
    public void setBlurRadius(int radius) {
        blurRadius = Math.max(radius, 0);
    }

    public void setImageScaleType(ScaleType scaleType) {
        setScaleType(scaleType);
    }

    public void scaleType(ScaleType scaleType) {
        setScaleType(scaleType);
    }

    public void setOnImageLoadedListener(OnImageLoadedListener l) {
        listener = l;
    }

    /** Drops any pending load and shows the placeholder. */
    public void reset() {
        source = null;
        setImageDrawable(placeholder);
    }

    /** Starts a fresh load: drops any pending load and the size and blur of earlier loads. */
    public void prepare() {
        targetWidth = 0;
        targetHeight = 0;
        blurRadius = 0;
        reset();
    }

    // ---- loading ----

    public void loadImage(String uri) {
        loadSource(uri);
    }

    public void loadUrl(String url) {
        loadSource(url);
    }

    public void load(String uri) {
        loadSource(uri);
    }

    public void setImage(String uri) {
        loadSource(uri);
    }

    public void loadPath(String path) {
        loadSource(path);
    }

    public void loadRes(int resId) {
        source = null;
        setImageResource(resId);
        notifyLoaded();
    }

    public void loadResource(int resId) {
        loadRes(resId);
    }

    private void loadSource(String src) {
        source = src;
        if (src == null || src.isEmpty()) {
            setImageDrawable(placeholder);
            notifyFailed(new IllegalArgumentException("no image source"));
            return;
        }
        String local = localPath(src);
        if (local != null) {
            showFile(local);
            return;
        }
        if (src.startsWith("content://") || src.startsWith("android.resource://")) {
            setImageURI(Uri.parse(src));
            if (getDrawable() != null) {
                notifyLoaded();
            } else {
                setImageDrawable(placeholder);
                notifyFailed(new IOException("cannot open " + src));
            }
            return;
        }
        if (isRemote(src)) {
            File cached = getCacheFile(src);
            if (cached != null) {
                showFile(cached.getPath());
                return;
            }
            setImageDrawable(placeholder);
            final String requested = src;
            IO.execute(() -> {
                try {
                    File f = download(requested);
                    MAIN.post(() -> {
                        if (requested.equals(source)) {
                            showFile(f.getPath());
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    MAIN.post(() -> {
                        if (requested.equals(source)) {
                            notifyFailed(e);
                        }
                    });
                }
            });
            return;
        }
        setImageDrawable(placeholder);
        notifyFailed(new IllegalArgumentException("unsupported image source: " + src));
    }

    private void showFile(String path) {
        Bitmap bitmap = decode(path);
        if (bitmap == null) {
            setImageDrawable(placeholder);
            notifyFailed(new IOException("cannot decode " + path));
            return;
        }
        setImageBitmap(blurRadius > 0 ? blur(bitmap, blurRadius) : bitmap);
        notifyLoaded();
    }

    private Bitmap decode(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int reqW = targetWidth > 0 ? targetWidth : getWidth();
        int reqH = targetHeight > 0 ? targetHeight : getHeight();
        if (reqW <= 0 || reqH <= 0) {
            reqW = getResources().getDisplayMetrics().widthPixels;
            reqH = getResources().getDisplayMetrics().heightPixels;
        }
        int sample = 1;
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            while (bounds.outWidth / (sample * 2) >= reqW && bounds.outHeight / (sample * 2) >= reqH) {
                sample *= 2;
            }
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** A cheap blur: shrink, then scale back up with filtering. */
    private static Bitmap blur(Bitmap src, int radius) {
        int w = src.getWidth();
        int h = src.getHeight();
        int factor = 4 * radius + 4;
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, w / factor), Math.max(1, h / factor), true);
        return Bitmap.createScaledBitmap(small, Math.max(1, w), Math.max(1, h), true);
    }

    private void notifyLoaded() {
        if (listener != null) {
            listener.onProgress(100, 100);
        }
    }

    private void notifyFailed(Throwable e) {
        if (listener != null) {
            listener.onLoadFailed(e);
        }
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        boolean rounded = cornerRadii[0] > 0 || cornerRadii[1] > 0 || cornerRadii[2] > 0 || cornerRadii[3] > 0;
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (circle || rounded) {
            outline(clipPath, rect, rounded);
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.onDraw(canvas);
        }
        if (borderWidth > 0) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            float half = borderWidth / 2f;
            RectF inner = new RectF(rect.left + half, rect.top + half, rect.right - half, rect.bottom - half);
            Path p = new Path();
            outline(p, inner, rounded);
            canvas.drawPath(p, borderPaint);
        }
    }

    private void outline(Path path, RectF r, boolean rounded) {
        path.reset();
        if (circle) {
            path.addCircle(r.centerX(), r.centerY(), Math.min(r.width(), r.height()) / 2f, Path.Direction.CW);
        } else if (rounded) {
            path.addRoundRect(r, new float[]{
                    cornerRadii[0], cornerRadii[0], cornerRadii[1], cornerRadii[1],
                    cornerRadii[2], cornerRadii[2], cornerRadii[3], cornerRadii[3]}, Path.Direction.CW);
        } else {
            path.addRect(r, Path.Direction.CW);
        }
    }

    // ---- cache ----

    /** The cached file of a URL (a local path: that file), or null when it is not there yet. */
    public static File getCacheFile(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        String local = localPath(url);
        if (local != null) {
            File f = new File(local);
            return f.isFile() ? f : null;
        }
        File f = cacheFileFor(url);
        return f != null && f.isFile() && f.length() > 0 ? f : null;
    }

    public static String getCachedFilePath(String url) {
        File f = getCacheFile(url);
        return f == null ? null : f.getPath();
    }

    public static String getCachePath(String url) {
        return getCachedFilePath(url);
    }

    public static String getCachedPath(String url) {
        return getCachedFilePath(url);
    }

    /** Fetches the URL into the cache on a background thread and reports on that thread. */
    public static void downloadImage(Context context, String url, IImageDownloadListener l) {
        IO.execute(() -> {
            try {
                File f = download(url);
                if (l != null) {
                    l.onSuccess(f.getPath());
                }
            } catch (IOException | RuntimeException e) {
                if (l != null) {
                    l.onFailed();
                }
            }
        });
    }

    private static File download(String url) throws IOException {
        File cached = getCacheFile(url);
        if (cached != null) {
            return cached;
        }
        File target = cacheFileFor(url);
        if (target == null || !isRemote(url)) {
            throw new IOException("cannot download " + url);
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setInstanceFollowRedirects(true);
        File tmp = new File(target.getPath() + ".part");
        try {
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot store " + target);
            }
            return target;
        } finally {
            tmp.delete();
            conn.disconnect();
        }
    }

    private static File cacheFileFor(String url) {
        Context c = KlCore.getContext();
        if (c == null) {
            return null;
        }
        return new File(new File(c.getCacheDir(), "face_image_cache"), MD5.encode(url));
    }

    private static boolean isRemote(String src) {
        return src.startsWith("http://") || src.startsWith("https://");
    }

    /** The file path of a local source (absolute path or file:// URI), else null. */
    private static String localPath(String src) {
        if (src.startsWith("file://")) {
            String path = Uri.parse(src).getPath();
            return path != null ? path : src.substring(7);
        }
        if (src.startsWith("/")) {
            return src;
        }
        return null;
    }
}
