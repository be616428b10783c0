package vchat.faceme.message.room.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.imageloader.FaceImageView;

import java.util.List;

import vchat.common.voice.CoinListItem;
import vchat.faceme.message.R;

/**
 * The top spenders of the room in a row of avatars at the top of the room page, highest first.
 */
public class CoinListAdapter extends BaseQuickAdapter<CoinListItem, BaseViewHolder> {

    public CoinListAdapter(List<CoinListItem> data) {
        super(R.layout.room_coin_avatar_item, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CoinListItem item) {
        FaceImageView avatar = helper.getView(R.id.room_coin_avatar);
        avatar.asCircle();
        avatar.loadImage(item.getUser() != null ? item.getUser().getThumbnailAvatar() : "");
    }
}
