/* Stand-in for google cameraview (com.google.android.cameraview, never published; needs camera
 * hardware): a plain FrameLayout with no camera behind it. Only the members the app calls:
 * FACING_FRONT and getFacing(); like the library it faces the back camera unless told otherwise. */
package com.google.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    public static final int FACING_FRONT = 1;

    /** The library's FACING_BACK (0), its default. */
    private int facing = 0;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Unlike the library, the facing attribute is ignored, so getFacing stays back-facing.
        super(context, attrs, defStyleAttr);
    }

    public int getFacing() {
        return facing;
    }
}
