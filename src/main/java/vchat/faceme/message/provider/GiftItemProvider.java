/*
 * Renders gift messages as an image with a price under view type 131. Each bubble gets a
 * long-press menu with only a delete entry, and sent gifts also get a resend action. convert runs
 * the media base binding, then padding, time label, avatar, gift content and send state.
 * bindGiftContent picks the receive or send layout by direction and loads the gift image from the
 * bean's uri path. A long press refreshes adapter data, refills the shared selectedIds list and
 * shows a popup anchored to the tapped image; the chosen entry goes to performAction with 1.
 */
package vchat.faceme.message.provider;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;

import com.blankj.utilcode.util.NetworkUtils;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.LogUtil;

import vchat.common.greendao.im.ImGiftBean;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.widget.ProcessImageView;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMediaMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.widget.ConversationActionPopupWindow;

public class GiftItemProvider extends BaseMediaMessageItemProvider {

    public GiftItemProvider(ConversationAdapter dataGet) {
        adapter = dataGet;
        setDataGetter(dataGet);
    }

    @Override
    public int layout() {
        return R.layout.message_item_message_detail_gift;
    }

    @Override
    public void convert(BaseViewHolder helper, DisplayMessage item, int position) {
        // The base media binding runs first; the steps below then bind this item's own views.
        super.convert(helper, item, position);
        LogUtil.log("dana_conversation", "gift item convert");

        setItemPadding(helper, item, position);
        bindTimeLabel(helper, item, position);
        bindSenderAvatar(helper, item, position);
        bindGiftContent(helper, item, position);
        bindSendState(helper, item);
    }

    @Override
    public int viewType() {
        return 131;
    }

    protected void bindGiftContent(BaseViewHolder helper, DisplayMessage item, int position) {
        ImGiftBean giftBean = (ImGiftBean) item.getContent();
        // Both sides are set explicitly on every bind, so a recycled row shows only the receiver
        // layout and its price.
        if (item.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE) {// 接收的消息
            helper.setGone(R.id.layout_sender, false);
            helper.setVisible(R.id.iv_send, false);
            ProcessImageView ivGift = helper.getView(R.id.iv_receive);
            helper.setGone(R.id.layout_receiver, true);
            helper.setVisible(R.id.iv_receive, true);
            helper.setText(R.id.receive_gift_price, String.valueOf(giftBean.price));
            helper.setOnClickListener(R.id.iv_receive, v -> {
            });
            ivGift.setOnLongClickListener(view -> onReceiveLongClick(helper, item, position, view));
            FaceImageView ivContent = ivGift.getIvContent();
            // A light background colour serves as placeholder while the image at the uri's path
            // loads.
            ivContent.setPlaceholder(new ColorDrawable(mContext.getResources().getColor(R.color.common_color_bg_light)));
            ivContent.loadPath(giftBean.uri.getPath());

        } else {
            // 发送的消息
            helper.setGone(R.id.layout_sender, true);
            helper.setVisible(R.id.iv_send, true);
            helper.setGone(R.id.layout_receiver, false);
            helper.setVisible(R.id.iv_receive, false);
            ProcessImageView ivGift = helper.getView(R.id.iv_send);
            helper.setText(R.id.send_gift_price, String.valueOf(giftBean.price));
            helper.setOnClickListener(R.id.iv_send, v -> {
            });
            // Sent gifts load the image only when a uri is present.
            if (giftBean.uri != null) {
                FaceImageView ivContent = ivGift.getIvContent();
                ivContent.setPlaceholder(new ColorDrawable(mContext.getResources().getColor(R.color.common_color_bg_light)));
                ivContent.loadPath(giftBean.uri.getPath());
            }
            ivGift.setOnLongClickListener(view -> onSendLongClick(helper, item, position, view));
            // A tap on send_state goes to onResendClick.
            helper.setOnClickListener(R.id.send_state, view -> onResendClick(helper, item, position, view));
        }
    }

    private boolean onReceiveLongClick(BaseViewHolder helper, DisplayMessage item, int position, View view) {
        if (dataGetter != null) {
            // Adapter data is refreshed before the menu opens.
            dataGetter.onDataRefresh();
        }
        showReceiveMenu(helper, item, position);
        return true;
    }

    protected void showReceiveMenu(final BaseViewHolder helper, final DisplayMessage message, int i) {
        // selectedIds is shared provider state, so each menu clears it and refills it with only
        // deleteText; menu index 0 therefore always maps to deleteText.
        selectedIds.clear();
        selectedIds.add(deleteText);
        // Gravity.START is used for received gifts; the send menu uses Gravity.END.
        ConversationActionPopupWindow window = new ConversationActionPopupWindow(mContext, selectedIds, Gravity.START);
        window.show(helper.getView(R.id.iv_receive), 0, position -> {
            onReceiveMenuSelect(helper, message, i, position);
        });
        // popupWindow holds the open menu until its dismiss listener sets it back to null.
        popupWindow = window;
        window.setOnDismissListener(() -> clearReceivePopup());
    }

    private void onReceiveMenuSelect(BaseViewHolder helper, DisplayMessage message, int i, int position) {
        // The menu index is mapped back through selectedIds; the trailing 1 is passed to
        // performAction unchanged.
        performAction(selectedIds.get(position), helper, message, i, 1);
    }

    private void clearReceivePopup() {
        popupWindow = null;
    }

    private boolean onSendLongClick(BaseViewHolder helper, DisplayMessage item, int position, View view) {
        if (dataGetter != null) {
            dataGetter.onDataRefresh();
        }
        showSendMenu(helper, item, position);
        return true;
    }

    protected void showSendMenu(final BaseViewHolder helper, final DisplayMessage message, int i) {
        selectedIds.clear();
        selectedIds.add(deleteText);
        ConversationActionPopupWindow window = new ConversationActionPopupWindow(mContext, selectedIds, Gravity.END);
        window.show(helper.getView(R.id.iv_send), 0, position -> {
            onSendMenuSelect(helper, message, i, position);
        });
        popupWindow = window;
        window.setOnDismissListener(() -> clearSendPopup());
    }

    private void onSendMenuSelect(BaseViewHolder helper, DisplayMessage message, int i, int position) {
        performAction(selectedIds.get(position), helper, message, i, 1);
    }

    private void clearSendPopup() {
        popupWindow = null;

    }

    private void onResendClick(BaseViewHolder helper, DisplayMessage item, int position, View view) {
        // Without a network connection the tap does nothing; otherwise the message is resent with
        // a null final argument.
        if (!NetworkUtils.isConnected()) {
            return;
        }
        resendMessage(helper, item, position, null);
    }
}
