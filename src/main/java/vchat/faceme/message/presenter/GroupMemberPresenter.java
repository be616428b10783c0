/*
 * Loads one group's info and member list in a background Exec task and shows both on the member
 * screen in a single callback. Members become MemberInfo rows holding user id, shown name and
 * avatar, in the provider's order. A missing group or member list gives an empty row list next to
 * a group info that may be null.
 */
package vchat.faceme.message.presenter;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.provider.ProviderFactory;
import vchat.faceme.message.bean.MemberInfo;
import vchat.faceme.message.contract.GroupMemberContract;

public class GroupMemberPresenter extends ForegroundPresenter<GroupMemberContract.View> {
    public void loadGroupMembers(final long groupId) {
        execInternal(new ExecPresenter.Exec<Pair<GroupChatInfo, List<MemberInfo>>>() {
            @Override
            protected Pair<GroupChatInfo, List<MemberInfo>> compute() throws Exception {
                // The group is looked up by its numeric id with the presenter's storage context,
                // and the last argument is null.
                GroupChatInfo info = ProviderFactory.getInstance().getGroupChatProvider().getGroupChatInfo(getStorageContext(), groupId, null);
                ArrayList arrayList = new ArrayList();
                if (!(info == null || info.getMembers() == null)) {
                    for (int i = 0; i < info.getMembers().size(); i++) {
                        GroupChatMember groupChatMember = (GroupChatMember) info.getMembers().get(i);
                        MemberInfo memberInfo = new MemberInfo();
                        memberInfo.userId = groupChatMember.getUserId();
                        groupChatMember.getRyId();
                        memberInfo.name = groupChatMember.getShowRemarkName();
                        memberInfo.avatar = groupChatMember.getAvatar();
                        arrayList.add(memberInfo);
                    }
                }
                // Example: a group with 4 members yields a pair of its info and 4 rows.
                return new Pair<>(info, arrayList);
            }

            @Override
            protected void onResult(Pair<GroupChatInfo, List<MemberInfo>> pair) {
                ((GroupMemberContract.View) GroupMemberPresenter.this.view).showGroupMembers(pair.first, pair.second);
            }
        });
    }
}
