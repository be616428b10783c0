/*
 * Renders recalled-message notices in the conversation list as a single text line under view type
 * 15. The text depends only on direction: received recalls show the other-party notice and sent
 * ones show the self notice, checked separately for private and non-private chats. Padding and the
 * time label are then bound through the shared base helpers.
 */
package vchat.faceme.message.provider;

import com.blankj.utilcode.util.StringUtils;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.utils.LogUtil;

import io.rong.message.RecallNotificationMessage;

import vchat.common.constant.Values;
import vchat.common.im.bean.DisplayMessage;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;

public class CacelItemProvider extends BaseMessageItemProvider {

    public CacelItemProvider(ConversationAdapter dataGet) {
        // The adapter field and the data getter point at the same ConversationAdapter; the getter
        // supplies the chat type read in convert.
        adapter = dataGet;
        setDataGetter(dataGet);
    }

    @Override
    public int layout() {
        return R.layout.message_item_message_detail_cancel;
    }


    @Override
    public void convert(BaseViewHolder helper, DisplayMessage item, int position) {
        LogUtil.log("dana_conversation", "cancel item convert");
        // In non-private chats a received recall shows the generic notice for another member.
        if (dataGetter.getChatType() == Values.CONVERSATION_PRIVATE) {
            if (item.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE) {
                helper.setText(R.id.tv_content, StringUtils.getString(R.string.message_other_recall_message));
            } else {
                helper.setText(R.id.tv_content, StringUtils.getString(R.string.message_youself_recall_message));
            }
        } else {
            if (item.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE) {
                RecallNotificationMessage message = (RecallNotificationMessage) item.getContent();
                helper.setText(R.id.tv_content, StringUtils.getString(R.string.message_other_recall_message));
            } else {
                helper.setText(R.id.tv_content, StringUtils.getString(R.string.message_youself_recall_message));
            }
        }

        // Padding and the time label are bound after the text and use the item's position in the
        // list.
        setItemPadding(helper, item, position);
        bindTimeLabel(helper, item, position);
    }

    @Override
    public int viewType() {
        return 15;
    }

}
