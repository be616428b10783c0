/*
 * Renders shared group cards in a conversation under view type 130 and handles clicks, long
 * presses and resends on them. convert runs the base binding, padding, time label and avatar, then
 * bindShareCard and the send state. bindShareCard shows the receive or send card by direction and
 * works out which corners to round from the message's neighbours in the list. It then binds the
 * ImCardInfoBean with that corner mask and forwards card taps to onCardInfoClick. A long press
 * opens a popup with only a delete entry, and the choice reaches performAction with 4.
 */
package vchat.faceme.message.provider;

import android.view.Gravity;
import android.view.View;

import com.blankj.utilcode.util.NetworkUtils;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.utils.LogUtil;

import vchat.common.greendao.im.ImCardInfoBean;
import vchat.common.im.bean.DisplayMessage;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.view.widget.GroupShareCardView;
import vchat.faceme.message.widget.ConversationActionPopupWindow;

public class GroupShareItemProvider extends BaseMessageItemProvider {

    public GroupShareItemProvider(ConversationAdapter dataGet) {
        adapter = dataGet;
        setDataGetter(dataGet);
    }

    @Override
    public int layout() {
        return R.layout.message_item_message_detail_group_share;
    }

    @Override
    public void convert(BaseViewHolder helper, DisplayMessage item, int position) {
        super.convert(helper, item, position);
        LogUtil.log("dana_conversation", "text item convert");
        setItemPadding(helper, item, position);
        bindTimeLabel(helper, item, position);
        bindSenderAvatar(helper, item, position);

        bindShareCard(helper, item, position);
        bindSendState(helper, item);
    }

    @Override
    public int viewType() {
        return 130;
    }

    private void bindShareCard(BaseViewHolder helper, DisplayMessage item, int position) {
        ImCardInfoBean infoBean = (ImCardInfoBean) item.getContent();
        setItemPadding(helper, item, position);
        GroupShareCardView cardView;
        // Received cards use the iv_receive view and hide the sender layout; the long-press
        // listener is set again on every bind, so it always targets the current item.
        if (isReceivedMessage(item)) {
            helper.setGone(R.id.layout_sender, false);
            helper.setVisible(R.id.iv_send, false);
            cardView = helper.getView(R.id.iv_receive);
            helper.setGone(R.id.layout_receiver, true);
            helper.setVisible(R.id.iv_receive, true);
            cardView.setOnLongClickListener(view -> onReceiveLongClick(helper, item, position, view));
        } else {
            // 发送的消息
            helper.setGone(R.id.layout_sender, true);
            helper.setVisible(R.id.iv_send, true);
            helper.setGone(R.id.layout_receiver, false);
            helper.setVisible(R.id.iv_receive, false);
            cardView = helper.getView(R.id.iv_send);
            cardView.setOnLongClickListener(view -> onSendLongClick(helper, item, position, view));
            // Only sent cards get a resend handler on send_state.
            helper.setOnClickListener(R.id.send_state, view -> onResendClick(helper, item, position, view));
        }
        // The neighbours are null at the list edges: position 0 has no previous message and the
        // last position has no next one, so the grouping checks below receive null there.
        DisplayMessage preMessage = null;
        if (position > 0) {
            preMessage = mData.get(position - 1);
        }
        DisplayMessage afterMessage = null;
        if (mData.size() > position + 1) {
            afterMessage = mData.get(position + 1);
        }
        // Rounded corners depend on the message's place within a run of consecutive messages
        int style = 0;
        if (isSingleInGroup(item, preMessage, afterMessage)) {
            style = GroupShareCardView.CORNER_BOTTOM_LEFT | GroupShareCardView.CORNER_TOP_LEFT | GroupShareCardView.CORNER_TOP_RIGHT | GroupShareCardView.CORNER_BOTTOM_RIGHT;
        } else if (isGroupStart(item, preMessage, afterMessage)) {
            if (isReceivedMessage(item)) {
                style = GroupShareCardView.CORNER_TOP_LEFT | GroupShareCardView.CORNER_TOP_RIGHT | GroupShareCardView.CORNER_BOTTOM_RIGHT;
            } else {
                style = GroupShareCardView.CORNER_BOTTOM_LEFT | GroupShareCardView.CORNER_TOP_LEFT | GroupShareCardView.CORNER_TOP_RIGHT;
            }
        } else if (isGroupMiddle(item, preMessage, afterMessage)) {
            if (isReceivedMessage(item)) {
                style = GroupShareCardView.CORNER_TOP_RIGHT | GroupShareCardView.CORNER_BOTTOM_RIGHT;
            } else {
                style = GroupShareCardView.CORNER_BOTTOM_LEFT | GroupShareCardView.CORNER_TOP_LEFT;
            }
        } else if (isGroupEnd(item, preMessage, afterMessage)) {
            if (isReceivedMessage(item)) {
                style = GroupShareCardView.CORNER_TOP_RIGHT | GroupShareCardView.CORNER_BOTTOM_LEFT | GroupShareCardView.CORNER_BOTTOM_RIGHT;
            } else {
                style = GroupShareCardView.CORNER_TOP_LEFT | GroupShareCardView.CORNER_BOTTOM_LEFT | GroupShareCardView.CORNER_BOTTOM_RIGHT;
            }

        }
        cardView.bind(infoBean, style);
        // The listener captures this bind's infoBean, so a recycled card opens the card of the
        // message it now shows; taps are dropped when no data getter is set.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataGetter != null) {
                    dataGetter.onCardInfoClick(infoBean);
                }
            }
        });
    }


    private boolean onReceiveLongClick(BaseViewHolder helper, DisplayMessage item, int position, View view) {
        if (dataGetter != null) {
            dataGetter.onDataRefresh();
        }
        // selectedIds is shared with the other menu, so it is reset to the single delete entry
        // before each popup.
        selectedIds.clear();
        selectedIds.add(deleteText);
        ConversationActionPopupWindow window = new ConversationActionPopupWindow(mContext, selectedIds, Gravity.START);
        window.show(helper.getView(R.id.iv_receive), 0, index -> {
            onReceiveMenuSelect(helper, item, position, index);
        });
        // popupWindow keeps the open popup until its dismiss listener clears it.
        popupWindow = window;
        window.setOnDismissListener(() -> clearReceivePopup());
        return true;
    }

    /**
     * Mirror of the receive menu, anchored at iv_send with Gravity.END.
     */
    private boolean onSendLongClick(BaseViewHolder helper, DisplayMessage item, int position, View view) {
        if (dataGetter != null) {
            dataGetter.onDataRefresh();
        }
        selectedIds.clear();
        selectedIds.add(deleteText);
        ConversationActionPopupWindow window = new ConversationActionPopupWindow(mContext, selectedIds, Gravity.END);
        window.show(helper.getView(R.id.iv_send), 0, index -> {
            onSendMenuSelect(helper, item, position, index);
        });
        popupWindow = window;
        window.setOnDismissListener(() -> clearSendPopup());
        return true;
    }

    private void onResendClick(BaseViewHolder helper, DisplayMessage item, int position, View view) {
        // 重发
        if (!NetworkUtils.isConnected()) {
            return;
        }
        resendMessage(helper, item, position, null);
    }

    private void onReceiveMenuSelect(BaseViewHolder helper, DisplayMessage item, int position, int index) {
        // The index is mapped back through selectedIds; this provider passes 4 to performAction,
        // where the gift provider passes 1.
        performAction(selectedIds.get(index), helper, item, position, 4);
    }

    private void clearReceivePopup() {
        popupWindow = null;
    }

    private void onSendMenuSelect(BaseViewHolder helper, DisplayMessage item, int position, int index) {
        performAction(selectedIds.get(index), helper, item, position, 4);
    }

    private void clearSendPopup() {
        popupWindow = null;

    }


}
