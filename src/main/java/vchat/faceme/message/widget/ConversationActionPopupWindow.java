package vchat.faceme.message.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * The long-press menu of a chat bubble: one button per action title, in a dark strip just above
 * the bubble, lined up with the bubble's start (received) or end (sent) edge, or centred over it.
 * Choosing an action reports its index in the title list and closes the menu.
 */
public class ConversationActionPopupWindow extends PopupWindow {

    public interface OnActionSelectedListener {
        void onActionSelected(int position);
    }

    private final Context context;
    private final List<String> actions;
    private final int gravity;
    private final LinearLayout content;

    public ConversationActionPopupWindow(Context context, List<String> actions, int gravity) {
        super(context);
        this.context = context;
        this.actions = actions;
        this.gravity = gravity;
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        // Alpha 0xE6 is about 90% opaque.
        background.setColor(Color.argb(0xE6, 0x22, 0x22, 0x22));
        background.setCornerRadius(dp(6));
        content.setBackground(background);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable must be set for outside touches to dismiss the popup on older
        // Android releases.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /** Shows the menu above anchor, yOffset pixels higher than its top edge. */
    public void show(View anchor, int yOffset, OnActionSelectedListener listener) {
        // The buttons are rebuilt on each show, so showing the menu again does not duplicate them.
        content.removeAllViews();
        for (int i = 0; i < actions.size(); i++) {
            final int position = i;
            TextView item = new TextView(context);
            item.setText(actions.get(i));
            item.setTextColor(Color.WHITE);
            item.setTextSize(14);
            item.setPadding(dp(14), dp(9), dp(14), dp(9));
            item.setOnClickListener(v -> {
                // The menu closes before the listener runs, so the listener is free to open
                // another popup.
                dismiss();
                if (listener != null) {
                    listener.onActionSelected(position);
                }
            });
            content.addView(item);
        }
        // The content is measured before it is shown, because its width and height decide where it
        // goes.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int[] location = new int[2];
        // Window coordinates match what showAtLocation expects with the anchor's window token.
        anchor.getLocationInWindow(location);
        int x = location[0];
        // Any gravity other than END or CENTER keeps the menu aligned with the anchor's start
        // edge.
        if (gravity == Gravity.END) {
            x = location[0] + anchor.getWidth() - width;
        } else if (gravity == Gravity.CENTER) {
            // With the anchor at x 100 and 300 wide, and a 200-wide menu, this gives 100 + 50 =
            // 150.
            x = location[0] + (anchor.getWidth() - width) / 2;
        }
        int y = location[1] - height - yOffset;
        // Negative positions are clamped to 0, so near the top the menu overlaps the bubble rather
        // than leaving the window.
        showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
    }

    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
