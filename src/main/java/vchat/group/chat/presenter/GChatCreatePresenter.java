/*
 * Fills in the base picker's two hooks: it offers the friend list, and it sends the picked ids to
 * the group-chat provider's createGroup. The base presenter then passes the returned group's id to
 * the view.
 */
package vchat.group.chat.presenter;

import java.util.List;

import vchat.common.greendao.user.UserBase;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.StorageContext;
import vchat.common.provider.ProviderFactory;

/**
 * Picker mode 1: a new group of the user and the friends picked.
 */
public class GChatCreatePresenter extends GChatBasePresenter {

    @Override
    protected List<UserBase> loadCandidates(StorageContext context) {
        return ProviderFactory.getInstance().getRelationProvider().getFriendList();
    }

    @Override
    protected GroupChatInfo<?> submit(StorageContext context, List<Long> userIds) {
        return ProviderFactory.getInstance().getGroupChatProvider().createGroup(context, userIds);
    }
}
