package vchat.common.widget.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame that acts as one button over its children: once it has a click listener it takes every
 * touch itself, so a tap on a child (a video view, a cover image) is a click on the frame.
 */
public class MyFrameLayout extends FrameLayout {

    public MyFrameLayout(Context context) {
        super(context);
    }

    public MyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the whole gesture from its first event, so children never get it.
        // Without a listener, children get touches as usual.
        return hasOnClickListeners() || super.onInterceptTouchEvent(ev);
    }
}
