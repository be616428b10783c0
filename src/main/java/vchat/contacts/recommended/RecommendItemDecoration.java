package vchat.contacts.recommended;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cells of the recommendation grid: half the spacing on every side of a
 * cell, so two neighbouring cells are one spacing apart.
 */
public class RecommendItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public RecommendItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int half = spacing / 2;
        outRect.set(half, half, half, half);
    }
}
