/*
 * Maps each gift to a view type and hands binding to one registered provider per type.
 * finishInitialize must run in the constructor: it sets up the provider delegate and calls
 * registerItemProvider. GiftProvider reuses GiftAdapter's static binding. It also turns its
 * position on this page into an index across all pages for the selection check.
 */
package vchat.faceme.message.view.adapter;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.MultipleItemRvAdapter;
import com.chad.library.adapter.base.provider.BaseItemProvider;

import java.util.List;

import vchat.common.entity.GiftBean;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.RoomGiftPackProvider;

/**
 * One page of the voice-room gift grid: gifts (type 0) show picture, name and price, the gift
 * selected in GiftManager framed; gift packs (type 1) show their animated picture and name
 * (RoomGiftPackProvider).
 */
public class RoomGiftListAdapter extends MultipleItemRvAdapter<GiftBean, BaseViewHolder> {

    private static final int TYPE_GIFT = 0;
    private static final int TYPE_PACK = 1;

    private final int page;

    public RoomGiftListAdapter(List<GiftBean> gifts, int page) {
        super(gifts);
        this.page = page;
        finishInitialize();
    }

    @Override
    protected int getViewType(GiftBean gift) {
        // Any type other than 1 is drawn as a plain gift.
        return gift.getType() == TYPE_PACK ? TYPE_PACK : TYPE_GIFT;
    }

    @Override
    public void registerItemProvider() {
        mProviderDelegate.registerProvider(new GiftProvider());
        mProviderDelegate.registerProvider(new RoomGiftPackProvider());
    }

    private class GiftProvider extends BaseItemProvider<GiftBean, BaseViewHolder> {
        @Override
        public int viewType() {
            return TYPE_GIFT;
        }

        @Override
        public int layout() {
            return R.layout.item_room_gift;
        }

        @Override
        public void convert(BaseViewHolder helper, GiftBean data, int position) {
            GiftAdapter.bindGift(helper, data);
            // The position is local to this page. On page 2 at position 3, the index checked is 2
            // * PAGE_SIZE + 3.
            GiftAdapter.markSelected(helper.itemView, page * GiftAdapter.PAGE_SIZE + position);
        }
    }
}
