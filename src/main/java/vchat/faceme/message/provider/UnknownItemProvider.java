/*
 * Stands in for a message type the chat cannot draw: the row reuses the tips layout and shows a
 * fixed unsupported-message notice with the usual time label.
 */
package vchat.faceme.message.provider;

import com.chad.library.adapter.base.BaseViewHolder;

import vchat.common.im.bean.DisplayMessage;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;

/**
 * A message whose type this version cannot show: a centred notice in its place, with the time.
 */
public class UnknownItemProvider extends BaseMessageItemProvider {

    public UnknownItemProvider(ConversationAdapter adapter) {
        this.adapter = adapter;
        setDataGetter(adapter);
    }

    @Override
    public int viewType() {
        // The adapter picks this provider for rows whose view type is 8.
        return 8;
    }

    @Override
    public int layout() {
        return R.layout.message_item_tips;
    }

    @Override
    public void convert(BaseViewHolder helper, DisplayMessage item, int position) {
        helper.setText(R.id.tip_content, mContext.getString(R.string.message_unsupported));
        // Leaves the notice with no tap action.
        helper.getView(R.id.tip_content).setOnClickListener(null);
        bindTimeLabel(helper, item, position);
    }
}
