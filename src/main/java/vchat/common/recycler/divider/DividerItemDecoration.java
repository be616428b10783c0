/*
 * Draws a divider after every item except the last. getItemOffsets reserves size() pixels below
 * each row (or to the right of each column), and onDraw paints the drawable into that gap, inset
 * by the two margins across the list. Any orientation other than VERTICAL lays the dividers out as
 * columns.
 */
package vchat.common.recycler.divider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A divider between the rows of a vertical list (or the columns of a horizontal one), drawn with
 * the given drawable and kept clear of the left/right (top/bottom) margins. No divider follows the
 * last item.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    private Drawable divider = new ColorDrawable(0x1F000000);
    private int marginStart;
    private int marginEnd;

    public DividerItemDecoration(Context context, int orientation) {
        this.orientation = orientation;
    }

    public void setDrawable(@NonNull Drawable drawable) {
        this.divider = drawable;
    }

    public void setMargins(int start, int end) {
        this.marginStart = start;
        this.marginEnd = end;
    }

    /**
     * Thickness along the list. A drawable without an intrinsic size, such as the default
     * ColorDrawable which reports -1, falls back to 1 pixel.
     */
    private int size() {
        int size = orientation == VERTICAL ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        return size > 0 ? size : 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // With 5 items, only position 4 is last and gets an empty rect; with no adapter, every
        // item still reserves the gap.
        boolean last = adapter != null && position == adapter.getItemCount() - 1;
        if (last) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, size());
        } else {
            outRect.set(0, 0, size(), 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Skipping the last position here matches its missing offset, so no line is drawn past
            // the end of the list.
            if (adapter == null || position == adapter.getItemCount() - 1) {
                continue;
            }
            if (orientation == VERTICAL) {
                int top = child.getBottom();
                // Spans the list's width minus padding and margins: width 1080, no padding and
                // margins 16 and 24 give a line from 16 to 1056.
                divider.setBounds(parent.getPaddingLeft() + marginStart, top,
                        parent.getWidth() - parent.getPaddingRight() - marginEnd, top + size());
            } else {
                int left = child.getRight();
                // Columns use the margins on their top and bottom edges instead.
                divider.setBounds(left, parent.getPaddingTop() + marginStart, left + size(),
                        parent.getHeight() - parent.getPaddingBottom() - marginEnd);
            }
            divider.draw(c);
        }
    }
}
