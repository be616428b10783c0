package vchat.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small drop-down menu of text items; each item calls its listener with the menu, which the
 * listener dismisses when done.
 */
public class ListMenu extends PopupWindow {

    public interface OnClickListener {
        void onClick(ListMenu listMenu);
    }

    public static class Item {
        final String text;
        final int textColor;
        final OnClickListener listener;

        public Item(String text, int textColor, OnClickListener listener) {
            this.text = text;
            this.textColor = textColor;
            this.listener = listener;
        }
    }

    public static class Builder {
        private final List<Item> items = new ArrayList<>();

        public Builder addItem(Item item) {
            items.add(item);
            return this;
        }

        public ListMenu build(Context context) {
            return new ListMenu(context, items);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private ListMenu(Context context, List<Item> items) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(6 * density);
        content.setBackground(background);
        int padH = (int) (16 * density);
        int padV = (int) (10 * density);
        for (Item item : items) {
            TextView view = new TextView(context);
            view.setText(item.text);
            view.setTextColor(item.textColor);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(padH, padV, padH, padV);
            view.setOnClickListener(v -> {
                if (item.listener != null) {
                    item.listener.onClick(this);
                }
            });
            content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
    }
}
