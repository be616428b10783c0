package vchat.faceme.message.provider;

import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.kevin.core.utils.LogUtil;

import java.util.List;

import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.provider.message.IMessageQueryProvider;
import vchat.faceme.message.provider.messageprovider.ConversationProvider;

/**
 * 消息查询工具
 */
@Route(path = "/message/model/query")
public class MessageQueryProvider implements IMessageQueryProvider {
    @Override
    public boolean hasUnreadMessages() {
        return ConversationProvider.getInstance().hasUnreadMessages();
    }

    @Override
    public int getUnreadCount() {
        int unread_count = 0;
        List<DisplayConversation> conversations = RongyunUtily.getInstance().getConversationListSync(new DisplayConversation.DisplayConversationType[]{DisplayConversation.DisplayConversationType.PRIVATE, DisplayConversation.DisplayConversationType.SYSTEM});
        if (null != conversations) {
            for(DisplayConversation convs : conversations) {
                unread_count += convs.getUnreadMessageCount();
            }
        }
        LogUtil.debug("kevin_query", "unread_count:" + unread_count);
        return unread_count;
    }

    @Override
    public void init(Context context) {

    }
}
