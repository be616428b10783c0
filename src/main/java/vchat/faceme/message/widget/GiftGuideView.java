/*
 * A strip of suggested gifts in a horizontal list that fades in and out over 500 ms. setData fills
 * the adapter and sends a tapped item to the GiftListener. startCountDown schedules fadeIn after a
 * delay, and cancel removes the pending show and fades the strip out if it is visible.
 */
package vchat.faceme.message.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.kevin.core.utils.DensityUtil;

import java.util.ArrayList;

import vchat.common.entity.GiftBean;
import vchat.faceme.message.R;
import vchat.faceme.message.R2;
import vchat.faceme.message.view.adapter.GiftItemDecoration;
import vchat.faceme.message.view.adapter.GuideGiftAdapter;

public class GiftGuideView extends LinearLayout {

    @BindView(R2.id.cl)
    ConstraintLayout mCl;
    @BindView(R2.id.recycler_view)
    RecyclerView mRecyclerView;


    private View layoutView;
    private GiftListener listener;
    private GuideGiftAdapter adapter;

    public GiftGuideView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public GiftGuideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        layoutView = inflate(getContext(), R.layout.conversation_gift_layout, this);
        ButterKnife.bind(layoutView, this);

        adapter = new GuideGiftAdapter();
        initRecyclerView();
        // Adds 6 dp of item spacing, converted to pixels for the current screen.
        mRecyclerView.addItemDecoration(new GiftItemDecoration(DensityUtil.dp2px(getContext(), 6f)));
        mRecyclerView.setAdapter(adapter);

    }

    private void onGiftItemClick(ArrayList list, BaseQuickAdapter adapter, View view, int position) {
        // The listener must be set before a tap, and list is the one given to the latest setData.
        listener.onGiftSelected((GiftBean) list.get(position));
    }

    public void fadeOut() {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        mCl.startAnimation(animation);
        // The view is set to GONE right after the fade animation starts.
        mCl.setVisibility(GONE);
    }

    protected void initRecyclerView() {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(manager);
    }

    public void fadeIn() {
        mCl.setVisibility(VISIBLE);
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(500);
        mCl.startAnimation(animation);
    }

    public void setData(final ArrayList<GiftBean> lists) {
        adapter.setNewData(lists);
        // The click listener is rebuilt on each call so positions index into the newly supplied
        // list.
        adapter.setOnItemClickListener((adapter, view, position) -> onGiftItemClick(lists, adapter, view, position));
    }

    public void setListener(GiftListener listener) {
        this.listener = listener;
    }

    /** Seconds without a reply after which the gift strip is offered. */
    private static final long SUGGEST_DELAY_MS = 5000;
    /**
     * A single Runnable instance, so removeCallbacks matches the one posted earlier.
     */
    private final Runnable showSuggestion = this::fadeIn;

    /**
     * Shows the gift strip once the delay has passed without cancel; a new call restarts the
     * delay.
     */
    public void startCountDown() {
        removeCallbacks(showSuggestion);
        // SUGGEST_DELAY_MS is passed to postDelayed as milliseconds, so the strip appears 5000 ms
        // after the latest call.
        postDelayed(showSuggestion, SUGGEST_DELAY_MS);
    }

    /** Drops a pending suggestion and hides the strip if it is showing. */
    public void cancel() {
        removeCallbacks(showSuggestion);
        if (mCl.getVisibility() == VISIBLE) {
            fadeOut();
        }
    }

    public interface GiftListener {
        void onGiftSelected(GiftBean giftBean);
    }
}
