package vchat.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.innotech.deercommon.ui.FaceToolbar;

/**
 * The title bar of the contacts-style screens: a FaceToolbar (back image, title, right items) the
 * screen fills through getToolbar(). Its back image goes back unless the screen sets a listener.
 */
public class ContactTitleBar extends FrameLayout {

    private final FaceToolbar toolbar;

    public ContactTitleBar(Context context) {
        this(context, null);
    }

    public ContactTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        toolbar = new FaceToolbar(context);
        toolbar.setLeftImage(vchat.common.R.drawable.icon_back_shadow);
        // the bar's own height: its rows fill their parent, so a wrapping bar would take the screen
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, toolbar.getMinimumHeight()));
    }

    public FaceToolbar getToolbar() {
        return toolbar;
    }
}
