package vchat.faceme.message.view.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts half the given space on every side of each gift cell, so neighbouring cells are one space
 * apart.
 */
public class GiftItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public GiftItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Integer division drops an odd pixel: space 9 gives 4 on each side, so neighbouring cells
        // end up 8 apart.
        int half = space / 2;
        outRect.set(half, half, half, half);
    }
}
