package vchat.common.widget.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A small menu popup dropped under an anchor view (at the given offsets and gravity) that dims the
 * screen behind it while it shows. Its entries are the direct children of the content view (the
 * content itself when it has none), numbered from 0 in layout order; a tap on one is handed to the
 * listener with that number. Touching outside closes it.
 */
public class AlphaPopupWindow extends PopupWindow {

    /** A tap on the popup's entry number index. */
    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    private static final float DIM_ALPHA = 0.7f;

    private final int xoff;
    private final int yoff;
    private final int gravity;
    private Activity dimmed;

    public AlphaPopupWindow(View contentView, int width, int height, int xoff, int yoff, int gravity) {
        // A focusable popup takes the back key and closes on it.
        super(contentView, width, height, true);
        this.xoff = xoff;
        this.yoff = yoff;
        this.gravity = gravity;
        setOutsideTouchable(true);
        // A non-null background is what lets outside touches close the popup on older platform
        // versions.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void show(View anchor, final OnItemClickListener listener) {
        View content = getContentView();
        // Listeners are set again on every show, replacing earlier ones. Content without children
        // is a single entry, index 0.
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
            ViewGroup group = (ViewGroup) content;
            for (int i = 0; i < group.getChildCount(); i++) {
                final int index = i;
                group.getChildAt(i).setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onItemClick(index);
                    }
                });
            }
        } else {
            content.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(0);
                }
            });
        }
        showAsDropDown(anchor, xoff, yoff, gravity);
        // Dimming happens only when the anchor's context unwraps to an Activity.
        setBackgroundAlpha(activityOf(anchor.getContext()), DIM_ALPHA);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Outside touches and the back key also come through here, so the dimmed window always
        // regains full alpha.
        setBackgroundAlpha(dimmed, 1f);
        dimmed = null;
    }

    private void setBackgroundAlpha(Activity activity, float alpha) {
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
        // The activity is remembered only while dimmed, so dismiss restores exactly the window it
        // darkened.
        dimmed = alpha < 1f ? activity : null;
    }

    private static Activity activityOf(Context context) {
        // Wrapped contexts are unwrapped until an Activity appears. A chain without one gives
        // null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
