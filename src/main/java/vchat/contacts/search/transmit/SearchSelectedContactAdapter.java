package vchat.contacts.search.transmit;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import vchat.common.entity.SearchTransmitBean;
import vchat.common.widget.UserAvatarView;
import vchat.contacts.R;

/**
 * The strip of picked friends and groups on the forward screen: avatar and name of each.
 */
class SearchSelectedContactAdapter extends BaseQuickAdapter<SearchTransmitBean, BaseViewHolder> {

    SearchSelectedContactAdapter(List<SearchTransmitBean> data) {
        super(R.layout.contacts_item_search_selected, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SearchTransmitBean item) {
        UserAvatarView avatar = helper.getView(R.id.avatar);
        avatar.setUser(item.user);
        helper.setText(R.id.name, item.user != null ? item.user.getShowRemarkName()
                : item.group != null ? item.group.getDisplayName() : item.title);
    }
}
