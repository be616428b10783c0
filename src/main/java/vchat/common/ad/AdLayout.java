package vchat.common.ad;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * Holds the view of one banner or native ad (child 0, whose tag is the IAd) so a screen can place
 * it, round its corners and take it away again.
 */
public class AdLayout extends FrameLayout {

    public AdLayout(Context context) {
        super(context);
    }

    /** Rounds the corners to radius px; the ad view is clipped to them. */
    public void setRadius(final int radius) {
        // The outline reads the view's size each time it is asked, so it follows later size
        // changes.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // A radius of 0 or less turns clipping off, leaving square corners.
        setClipToOutline(radius > 0);
        // Applies the new outline now instead of at the next layout.
        invalidateOutline();
    }

    /** Takes the layout off the screen. The ad view stays inside, so its ad can still be released. */
    public void clearAd() {
        // Without a parent nothing happens, so calling it twice is harmless.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
