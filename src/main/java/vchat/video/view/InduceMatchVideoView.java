package vchat.video.view;

import android.content.Context;
import android.util.AttributeSet;

import vchat.common.widget.QttVideoView;

/**
 * The clip of the host shown by the quick video match. The page draws its own "connecting" layer
 * over the clip until the first frame, so the player's own loading spinner stays hidden.
 */
public class InduceMatchVideoView extends QttVideoView {

    /**
     * The three constructors mirror View's, so the view can be built in code or inflated from XML,
     * with or without a style.
     */
    public InduceMatchVideoView(Context context) {
        super(context);
    }

    public InduceMatchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InduceMatchVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean shouldShowLoading() {
        return false;
    }
}
