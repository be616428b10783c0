/*
 * Adds a fixed gap below each list item and none on its other sides.
 */
package vchat.common.itemdecoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves the same gap (in pixels) below every item of a list.
 */
public class SimplePaddingDecoration extends RecyclerView.ItemDecoration {

    private final int padding;

    public SimplePaddingDecoration(Context context, int padding) {
        this.padding = padding;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only the bottom offset is set; for example, padding 16 leaves 16px under every item,
        // including the last one.
        outRect.set(0, 0, 0, padding);
    }
}
