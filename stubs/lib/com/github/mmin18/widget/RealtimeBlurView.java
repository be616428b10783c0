/* Stand-in for RealtimeBlurView (com.github.mmin18, not served; its blur needs RenderScript): a
 * View that takes the place of the blur overlay. It cannot blur, so it paints its overlay colour
 * (the library's realtimeOverlayColor attribute, or an opaque grey) over what lies behind it. The
 * app uses only View members on it (visibility, postInvalidateDelayed). */
package com.github.mmin18.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "realtimeOverlayColor", 0xFFDDDDDD));
    }
}
