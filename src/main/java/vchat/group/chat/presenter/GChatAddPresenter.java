package vchat.group.chat.presenter;

import java.util.List;

import vchat.common.greendao.user.UserBase;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.StorageContext;
import vchat.common.provider.ProviderFactory;

/**
 * Picker mode 2: adds the friends picked to the group; the list marks those already in it.
 */
public class GChatAddPresenter extends GChatBasePresenter {

    @Override
    protected List<UserBase> loadCandidates(StorageContext context) {
        // The candidates are the user's friends.
        return ProviderFactory.getInstance().getRelationProvider().getFriendList();
    }

    @Override
    protected GroupChatInfo<?> submit(StorageContext context, List<Long> userIds) {
        // Adds to groupId, which setGroupId must have set first.
        return ProviderFactory.getInstance().getGroupChatProvider().addMembers(context, groupId, userIds);
    }
}
