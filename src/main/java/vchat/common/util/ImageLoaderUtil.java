package vchat.common.util;

import android.graphics.drawable.Drawable;

import com.kevin.core.imageloader.FaceImageView;

/**
 * Loads an image address (a URL, a local path or a file:// URI) into a FaceImageView, showing the
 * placeholder until it is there. An empty address leaves only the placeholder.
 */
public final class ImageLoaderUtil {

    /**
     * The loader keeps no state, so one shared instance serves every caller.
     */
    private static final ImageLoaderUtil INSTANCE = new ImageLoaderUtil();

    private ImageLoaderUtil() {
    }

    public static ImageLoaderUtil getInstance() {
        return INSTANCE;
    }

    public void load(String uri, FaceImageView view) {
        loadImage(uri, view, null);
    }

    /** placeholder may be null: the view's own placeholder is kept then. */
    public void loadImage(String uri, FaceImageView view, Drawable placeholder) {
        if (view == null) {
            return;
        }
        if (placeholder != null) {
            // The placeholder is set on the view itself, not only for this load.
            view.setPlaceholder(placeholder);
        }
        // A null address is passed as "", which leaves only the placeholder.
        view.loadImage(uri == null ? "" : uri);
    }
}
