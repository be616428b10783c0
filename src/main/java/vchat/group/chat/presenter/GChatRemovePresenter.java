/*
 * Supplies the candidates and the action for removing people from a group. The candidates are the
 * group's members other than the signed-in user, and the ids picked from them go to the group
 * provider's removeMembers for groupId.
 */
package vchat.group.chat.presenter;

import java.util.ArrayList;
import java.util.List;

import vchat.common.greendao.user.UserBase;
import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;
import vchat.common.mvp.StorageContext;
import vchat.common.provider.ProviderFactory;
import vchat.common.provider.contacts.UserStore;

/**
 * Picker mode 3: the group's other members, and removing the ones picked.
 */
public class GChatRemovePresenter extends GChatBasePresenter {

    @Override
    protected List<UserBase> loadCandidates(StorageContext context) {
        List<UserBase> members = new ArrayList<>();
        GroupChatInfo<?> group = ProviderFactory.getInstance().getGroupChatProvider().getGroupChatInfo(context, groupId, null);
        if (group != null && group.getMembers() != null) {
            // Members whose id equals this uid are skipped, so the user cannot pick themself. A
            // missing group or member list gives an empty list.
            long self = UserStore.uid(context);
            for (GroupChatMember member : group.getMembers()) {
                if (member.getUserId() != self) {
                    members.add(member);
                }
            }
        }
        return members;
    }

    @Override
    protected GroupChatInfo<?> submit(StorageContext context, List<Long> userIds) {
        return ProviderFactory.getInstance().getGroupChatProvider().removeMembers(context, groupId, userIds);
    }
}
