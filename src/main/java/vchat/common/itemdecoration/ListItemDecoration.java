package vchat.common.itemdecoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between list or grid items: each item gets half the space on every side, so two
 * neighbours are one space apart.
 */
public class ListItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public ListItemDecoration(int spacePx) {
        this.space = spacePx;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Integer halves: a space of 10 gives 5 a side and a gap of 10, while 9 gives 4 and a gap
        // of 8. The outer edges get the half too.
        int half = space / 2;
        outRect.set(half, half, half, half);
    }
}
