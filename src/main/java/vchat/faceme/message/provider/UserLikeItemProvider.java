/*
 * Draws the swipe-match like message as a text bubble: convert sets the padding, time label,
 * avatar, bubble and send state in turn, and the chosen menu entry goes to the base class's
 * performAction like the other rows.
 */
package vchat.faceme.message.provider;

import android.view.Gravity;
import android.widget.TextView;

import com.blankj.utilcode.util.NetworkUtils;
import com.chad.library.adapter.base.BaseViewHolder;

import vchat.common.greendao.im.ImMatchLikeBean;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.util.ResUtil;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.widget.ConversationActionPopupWindow;

/**
 * The "I like you" message a swipe match sends: a text bubble on the sender's side, with the
 * avatar, the time and the send state; a long press offers delete.
 */
public class UserLikeItemProvider extends BaseMessageItemProvider {

    public UserLikeItemProvider(ConversationAdapter adapter) {
        this.adapter = adapter;
        setDataGetter(adapter);
    }

    @Override
    public int viewType() {
        return 133;
    }

    @Override
    public int layout() {
        return R.layout.message_item_message_detail_text;
    }

    @Override
    public void convert(BaseViewHolder helper, DisplayMessage item, int position) {
        setItemPadding(helper, item, position);
        bindTimeLabel(helper, item, position);
        bindSenderAvatar(helper, item, position);
        bindLikeContent(helper, item, position);
        bindSendState(helper, item);
    }

    private void bindLikeContent(BaseViewHolder helper, DisplayMessage item, int position) {
        // The item's content must be an ImMatchLikeBean; any other type fails the cast.
        ImMatchLikeBean like = (ImMatchLikeBean) item.getContent();
        boolean received = isReceivedMessage(item);
        helper.setGone(R.id.layout_receiver, received);
        helper.setGone(R.id.layout_sender, !received);
        helper.setVisible(R.id.iv_receive, received);
        helper.setVisible(R.id.iv_send, !received);
        // One view id serves the text, the colour, the long press and the menu anchor, so they
        // always stay together on the sender's or the receiver's side.
        int viewId = received ? R.id.iv_receive : R.id.iv_send;
        TextView textView = helper.getView(viewId);
        textView.setText(like.content);
        textView.setTextColor(ResUtil.getColor(mContext, received ? R.color.common_text_dark : R.color.common_white));
        textView.setOnLongClickListener(v -> showMenu(helper, item, position, viewId, received));
        if (!received) {
            // Only sent messages get a retry on the send-state view; with no network the tap does
            // nothing.
            helper.setOnClickListener(R.id.send_state, v -> {
                if (NetworkUtils.isConnected()) {
                    resendMessage(helper, item, position, null);
                }
            });
        }
    }

    private boolean showMenu(BaseViewHolder helper, DisplayMessage item, int position, int anchorId, boolean received) {
        if (dataGetter != null) {
            dataGetter.onDataRefresh();
        }
        // selectedIds is shared state of the base class; it is rebuilt so the menu holds delete
        // alone, and the tapped index maps back to that one entry.
        selectedIds.clear();
        selectedIds.add(deleteText);
        ConversationActionPopupWindow window = new ConversationActionPopupWindow(mContext, selectedIds,
                received ? Gravity.START : Gravity.END);
        window.show(helper.getView(anchorId), 0,
                index -> performAction(selectedIds.get(index), helper, item, position, 4));
        // Keeps the open window in popupWindow until its dismiss listener clears it.
        popupWindow = window;
        window.setOnDismissListener(() -> popupWindow = null);
        // Returning true consumes the long press so no plain click follows.
        return true;
    }
}
