package vchat.faceme.message.view.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.imageloader.FaceImageView;

import vchat.common.entity.GiftBean;
import vchat.faceme.message.R;
import vchat.faceme.message.utily.GiftManager;

/**
 * One page of the private-chat gift grid: each cell shows the gift's picture, name and price in
 * diamonds. Showing a gift also puts its picture in the image cache, which sending it requires.
 */
public class GiftAdapter extends BaseQuickAdapter<GiftBean, BaseViewHolder> {

    /** Gifts per page; a cell's index in the whole gift list is page * PAGE_SIZE + position. */
    public static final int PAGE_SIZE = 8;

    private final int page;

    public GiftAdapter(int page) {
        super(R.layout.item_gift);
        this.page = page;
    }

    @Override
    protected void convert(BaseViewHolder helper, GiftBean item) {
        bindGift(helper, item);
        // Headers are subtracted so they do not shift the index, e.g. page 2, position 3, no
        // header gives 2 * 8 + 3 = 19.
        markSelected(helper.itemView, page * PAGE_SIZE + helper.getAdapterPosition() - getHeaderLayoutCount());
    }

    /** Picture, name and price of a gift cell (item_gift / item_room_gift). */
    static void bindGift(BaseViewHolder helper, GiftBean item) {
        FaceImageView icon = helper.getView(R.id.gift_icon);
        icon.loadUrl(item.getGiftUrl());
        helper.setText(R.id.gift_name, item.getGitfName());
        helper.setText(R.id.gift_price, item.getGiftPrice() + " \uD83D\uDC8E");
    }

    /** Frames the cell when index is the gift selected in GiftManager. */
    static void markSelected(View cell, int index) {
        if (index == GiftManager.getInstance().getSelectedIndex()) {
            GradientDrawable frame = new GradientDrawable();
            frame.setCornerRadius(8 * cell.getResources().getDisplayMetrics().density);
            // Stroke width is 2 raw pixels, while the corner radius is 8 dp.
            frame.setStroke(2, Color.parseColor("#FF4081"));
            cell.setBackground(frame);
        } else {
            // Cells are reused, so an unselected cell must drop a frame left from earlier.
            cell.setBackground(null);
        }
    }
}
