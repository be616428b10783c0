package vchat.common.widget.mediagallery;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import vchat.common.widget.QttVideoView;

/**
 * The player of a gallery video page; the page itself shows the cover and the play button, so
 * this view never autoplays.
 */
public class GalleryVideoView extends QttVideoView {

    public GalleryVideoView(@NonNull Context context) {
        super(context);
    }

    public GalleryVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * False keeps the player from starting by itself. Playback waits for the page's play button.
     */
    @Override
    protected boolean isAutoPlay() {
        return false;
    }
}
