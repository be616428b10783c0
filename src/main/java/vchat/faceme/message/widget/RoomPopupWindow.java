package vchat.faceme.message.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import vchat.common.entity.PopupBean;

/**
 * A small menu popped up next to a voice room seat: one row per entry (icon and label); a tap
 * reports the entry's index to the listener.
 */
public class RoomPopupWindow extends PopupWindow {

    public interface OnItemClickListener {
        /**
         * The value passed is the row's index in the item list.
         */
        void onItemClick(int type);
    }

    private OnItemClickListener listener;

    /** dark: light text on a dark panel, as over the room background. */
    public RoomPopupWindow(Context context, List<PopupBean> items, boolean dark) {
        super(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // The base padding is 10dp, truncated: 20 px at density 2. Rows and gaps use half of it.
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        list.setPadding(pad, pad / 2, pad, pad / 2);
        for (int i = 0; i < items.size(); i++) {
            PopupBean item = items.get(i);
            TextView row = new TextView(context);
            row.setText(item.getText());
            row.setTextColor(dark ? 0xFFFFFFFF : 0xFF212121);
            // An image resource of 0 gives a row with no icon.
            row.setCompoundDrawablesWithIntrinsicBounds(item.getImgRes(), 0, 0, 0);
            row.setCompoundDrawablePadding(pad / 2);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, pad / 2, 0, pad / 2);
            final int index = i;
            // A tap does not close the menu; the listener has to dismiss it if needed.
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(index);
                }
            });
            list.addView(row);
        }
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is needed for outside touches to dismiss the popup. The dark panel is black
        // at alpha 0xCC, about 80% opaque.
        setBackgroundDrawable(new ColorDrawable(dark ? 0xCC000000 : 0xFFFFFFFF));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows the menu below the anchor. */
    public void showAt(View anchor) {
        // With zero offsets, the menu's top left sits at the anchor's bottom left.
        showAsDropDown(anchor, 0, 0);
    }
}
