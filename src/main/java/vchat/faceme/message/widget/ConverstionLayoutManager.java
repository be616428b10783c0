package vchat.faceme.message.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kevin.core.utils.LogUtil;

/**
 * Vertical layout of a chat's messages. The list is changed in place by sends, receipts and page
 * loads; a layout pass that meets a list changed under it is skipped instead of crashing the chat.
 */
public class ConverstionLayoutManager extends LinearLayoutManager {

    public ConverstionLayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            LogUtil.e("ConverstionLayoutManager", "layout skipped", e);
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Predictive animations need a pre-layout pass over the old positions, which the in-place
        // list changes can break.
        return false;
    }
}
