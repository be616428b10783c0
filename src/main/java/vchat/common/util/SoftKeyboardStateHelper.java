/*
 * Detects the soft keyboard showing or hiding by watching the height of the root view's visible
 * display frame on each global layout pass. The constructor registers the helper with the view
 * tree observer. Each pass compares the new visible height with the last recorded one. A drop of
 * more than 200 px is reported as shown, with the drop as the keyboard height, and a rise of more
 * than 200 px is reported as hidden. Listeners are called in the order they were added.
 */
package vchat.common.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * 监听软键盘弹出隐藏问题
 *
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {
    private final List<SoftKeyboardStateListener> listeners = new LinkedList<SoftKeyboardStateListener>();
    private final View rootView;
    /**
     * 0 means no baseline height has been recorded yet.
     */
    private int previousHeight;

    public SoftKeyboardStateHelper(View rootView) {
        this(rootView, false);
    }

    public SoftKeyboardStateHelper(View rootView, boolean isSoftKeyboardOpened) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void notifyKeyboardHidden() {
        for (SoftKeyboardStateListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }

    private void notifyKeyboardShown(int keyboardHeightInPx) {
        for (SoftKeyboardStateListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardShown(keyboardHeightInPx);
            }
        }
    }

    public void addListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        int heightDiff = r.height();
        // The first layout pass only records the baseline, so the state at that moment is never
        // reported.
        if (previousHeight == 0) {
            //初始状态
            previousHeight = heightDiff;
            return;
        }

        if (previousHeight == heightDiff) {
            //无变化
            return;
        }


        // With a previous height of 1800 and a new one of 1000, listeners get shown(800). Going
        // from 1000 to 1800 reports hidden. A change of 200 px or less fires nothing.
        if (previousHeight - heightDiff > 200) {
            notifyKeyboardShown(previousHeight - heightDiff);
            previousHeight = heightDiff;
        }

        if (heightDiff - previousHeight > 200) {
            notifyKeyboardHidden();
            previousHeight = heightDiff;
        }
        // The baseline moves on every change, so several small shifts of 200 px or less never add
        // up to a callback.
        previousHeight = heightDiff;
    }

    public interface SoftKeyboardStateListener {
        void onKeyboardShown(int keyboardHeightInPx);

        void onKeyboardHidden();
    }
}
