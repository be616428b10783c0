package vchat.common.provider.message;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * The message module's read-only view of the conversations (route /message/model/query,
 * MessageQueryProvider).
 */
public interface IMessageQueryProvider extends IProvider {

    /**
     * Only reads state; nothing here marks messages as read.
     */
    boolean hasUnreadMessages();

    /** Unread messages over the private and system conversations. */
    int getUnreadCount();
}
