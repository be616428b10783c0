package vchat.faceme.message.provider;

import androidx.appcompat.widget.AppCompatTextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.provider.BaseItemProvider;
import com.opensource.svgaplayer.SVGAImageView;

import vchat.common.entity.GiftBean;
import vchat.common.util.SVGALoader;
import vchat.faceme.message.R;

public class RoomGiftPackProvider extends BaseItemProvider<GiftBean, BaseViewHolder> {

    @Override
    public void convert(BaseViewHolder helper, GiftBean item, int position) {

        SVGAImageView giftSvg = helper.getView(R.id.gift_icon);
        AppCompatTextView giftName = helper.getView(R.id.gift_name);

        SVGALoader.playSvgFromUrl(giftSvg, item.getGiftUrl());

        giftName.setText(item.getGitfName());
    }

    @Override
    public int viewType() {
        return 1;
    }

    @Override
    public int layout() {
        return R.layout.item_room_gift_pack;
    }
}
