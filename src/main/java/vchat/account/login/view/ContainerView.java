package vchat.account.login.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The place in a screen where a picker puts its wheels.
 */
public class ContainerView extends FrameLayout {

    /**
     * The only constructor takes attributes, so this view is built by inflating a layout.
     */
    public ContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
