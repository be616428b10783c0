/* Stand-in for RealtimeBlurView (com.github.mmin18, not served; its blur needs RenderScript): a
 * plain View that takes the place of the blur overlay and draws nothing. The app uses only View
 * members on it (visibility, postInvalidateDelayed). */
package com.github.mmin18.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
