/*
 * Contract a conversation screen implements so callers can update, append or remove messages,
 * scroll, end loading, show empty state or a sent gift, and clear input.
 */
package vchat.faceme.message.view.iv;

import java.util.List;

import vchat.common.entity.GiftBean;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.mvp.ForegroundView;

public interface IConversationView extends ForegroundView {
    void updateMessage(DisplayMessage message , int op);

    void onLoadComplete();

    void hideLoading();

    void scrollToPosition(int position);

    void appendMessages(List<DisplayMessage> messages);

    void showEmpty();

    void notifyMessageRemoved(int index);

    void showGiftSent(GiftBean gift, long senderId, String image);

    void clearInput();
}
