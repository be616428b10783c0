/*
 * A four-column vertical grid of room seats, backed by a BaseQuickAdapter over SeatInfo whose
 * items each hold a RoomSeatView. The host supplies the list through setSeatInfo and triggers
 * rebinding through the refresh methods. Whole-item and child-view clicks are forwarded to the
 * ISeatPanel listener with the adapter position.
 */
package vchat.faceme.message.widget.room;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.utils.LogUtil;

import java.util.List;

import vchat.common.voice.SeatInfo;
import vchat.faceme.message.R;

public class SeatPanelView extends ConstraintLayout {

    RecyclerView recyclerView;
    Adapter adapter;


    /**
     * May be null; both click handlers check it before forwarding.
     */
    ISeatPanel seatPanelListener;

    public SeatPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SeatPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRecyclerView();
    }

    private void initRecyclerView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_seatpanel, this);
        recyclerView = root.findViewById(R.id.recycler_view);
        initLayoutManager();

        adapter = new Adapter(R.layout.item_seat);
        // Fires for taps on the item itself; taps on views registered in convert go to the child
        // handler below.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (seatPanelListener != null) {
                    seatPanelListener.onSeatClick(view, position);
                }
            }
        });
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (seatPanelListener != null) {
                    seatPanelListener.onSeatChildClick(view, position);
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * -1 means every seat is rebound; any other value rebinds only that adapter position.
     */
    public void refreshSeat(int pos) {
        if (pos != -1) {
            adapter.notifyItemChanged(pos);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from initRecyclerView during construction, so an override in a subclass runs before
     * that subclass's own fields are initialised.
     */
    protected void initLayoutManager() {
        LinearLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    public void refreshItem(int pos) {
        adapter.notifyItemChanged(pos);
    }

    public void refreshAll() {
        adapter.notifyDataSetChanged();
    }

    /**
     * setNewData replaces the adapter's whole list and rebinds every seat.
     */
    public void setSeatInfo(List<SeatInfo> list) {
        adapter.setNewData(list);
    }

    public void setSeatPanelListener(ISeatPanel listener) {
        seatPanelListener = listener;
    }

    class Adapter extends BaseQuickAdapter<SeatInfo, BaseViewHolder> {

        public Adapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, SeatInfo item) {
            RoomSeatView roomSeatView = helper.getView(R.id.seat);
            // The adapter position is 0-based and seat labels are 1-based, so the first item shows
            // "1".
            roomSeatView.setPosition(helper.getAdapterPosition() + 1);
            roomSeatView.setSeatInfo(item);
            // Registers the avatar, mic icon and coin text as child-click views, routed to
            // onSeatChildClick instead of onSeatClick.
            helper.addOnClickListener(R.id.seat_photo);
            helper.addOnClickListener(R.id.micro_logo);
            helper.addOnClickListener(R.id.seat_coin_new);

            //动画播放
            if (item.getUser() != null && item.getUser().isPlayAnimation()) {
                LogUtil.d("trace_anmation", "url==" + item.getUser().getAnimationUrl());
                roomSeatView.playGiftAnimation(item.getUser().getAnimationUrl(), item.getUser().getResultImageUrl());
                item.getUser().setPlayAnimation(false);
            }
        }
    }


    /**
     * Applies the same offset to all four sides of each item; offset is 0 unless assigned.
     */
    public class ItemDecoration extends RecyclerView.ItemDecoration {

        int offset;

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.left = offset;
            outRect.top = offset;
            outRect.right = offset;
            outRect.bottom = offset;
        }
    }

    /**
     * onSeatClick reports taps on the whole seat; onSeatChildClick reports taps on the avatar, mic
     * icon or coin text.
     */
    public interface ISeatPanel {
        void onSeatClick(View v, int pos);

        void onSeatChildClick(View v, int pos);
    }
}
