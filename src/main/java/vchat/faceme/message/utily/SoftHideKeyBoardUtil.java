package vchat.faceme.message.utily;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps a panel above the soft keyboard in windows that do not resize for it: while the keyboard
 * covers part of the window, the panel's height is cut to the part still visible.
 */
public class SoftHideKeyBoardUtil {
    private final View panel;
    private final View decor;
    /**
     * Height from the layout params at attach time, or MATCH_PARENT when there are none. It comes
     * back once the keyboard is down.
     */
    private final int originalHeight;
    private int lastUsableHeight;

    private SoftHideKeyBoardUtil(Activity activity, View panel) {
        this.panel = panel;
        this.decor = activity.getWindow().getDecorView();
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        this.originalHeight = params == null ? ViewGroup.LayoutParams.MATCH_PARENT : params.height;
        decor.getViewTreeObserver().addOnGlobalLayoutListener(this::adjust);
    }

    public static void assist(Activity activity, View panel) {
        if (activity == null || panel == null) {
            return;
        }
        // The instance lives on through the layout listener it registers.
        new SoftHideKeyBoardUtil(activity, panel);
    }

    private void adjust() {
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        int usable = visible.bottom;
        // Acts only when the visible bottom changes. A value of 0 or less means there is no frame
        // yet.
        if (usable == lastUsableHeight || usable <= 0) {
            return;
        }
        lastUsableHeight = usable;
        int full = decor.getRootView().getHeight();
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        if (params == null) {
            return;
        }
        int[] location = new int[2];
        panel.getLocationInWindow(location);
        // More than a quarter of the window hidden means the keyboard is up.
        if (full - usable > full / 4) {
            // E.g. full 2000 and usable 1200 hide 800, which is over 500, so the keyboard is up. A
            // panel at y 300 gets 900. The floor of 0 covers a panel that starts below the visible
            // part.
            params.height = Math.max(0, usable - location[1]);
        } else {
            params.height = originalHeight;
        }
        panel.requestLayout();
    }
}
