package vchat.faceme.message.view.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the given space between the users of a horizontal row (none before the first).
 */
public class UserItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public UserItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Only adapter position 0 gets no gap. A view being removed reports NO_POSITION (-1) and
        // gets the gap.
        outRect.set(parent.getChildAdapterPosition(view) == 0 ? 0 : space, 0, 0, 0);
    }
}
