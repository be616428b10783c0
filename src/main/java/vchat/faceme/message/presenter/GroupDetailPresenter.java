/*
 * Drives the group detail screen: rename, quit, do-not-disturb, and loading the group with its
 * members. Each runs as a background Exec task against the group chat provider with the
 * presenter's storage context. loadGroupInfo turns the provider's members into MemberInfo rows
 * (user id, shown name, avatar) and pairs them with the group info itself. After a quit the view
 * is told the group is gone, and after a do-not-disturb change it is told the group was updated; a
 * rename gives the view no callback.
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
import vchat.faceme.message.contract.GroupDetailContract;

public class GroupDetailPresenter extends ForegroundPresenter<GroupDetailContract.View> {
    public void updateGroupName(final long j, final String str) {
        execInternal(new ExecPresenter.Exec<Boolean>() {
            @Override
            public Boolean compute() {
                // Only the name is supplied here; the two trailing arguments are null.
                ProviderFactory.getInstance().getGroupChatProvider().updateGroupInfo(getStorageContext(), j, str, null, null);
                return true;
            }

            @Override
            public void onResult(Boolean bool) {
            }
        });
    }

    public void quitGroup(final long j) {
        execInternal(new ExecPresenter.Exec<Boolean>() {
            @Override
            protected Boolean compute() throws Exception {
                ProviderFactory.getInstance().getGroupChatProvider().quitGroup(getStorageContext(), j);
                return true;
            }

            @Override
            protected void onResult(Boolean bool) {
                // A successful quit is reported through onGroupDismissed, and only while the view
                // is attached.
                if (GroupDetailPresenter.this.isViewAttached()) {
                    ((GroupDetailContract.View) GroupDetailPresenter.this.view).onGroupDismissed();
                }
            }
        });
    }

    public void loadGroupInfo(final long j) {
        execInternal(new ExecPresenter.Exec<Pair<GroupChatInfo, List<MemberInfo>>>() {
            @Override
            protected Pair<GroupChatInfo, List<MemberInfo>> compute() throws Exception {
                // A null info or a null member list yields an empty row list, and the pair still
                // carries the null info to the view. Example: a group of 3 members gives 3 rows in
                // the provider's order.
                GroupChatInfo info = ProviderFactory.getInstance().getGroupChatProvider().getGroupChatInfo(getStorageContext(), j, null);
                ArrayList arrayList = new ArrayList();
                if (!(info == null || info.getMembers() == null)) {
                    for (int i = 0; i < info.getMembers().size(); i++) {
                        GroupChatMember groupChatMember = (GroupChatMember) info.getMembers().get(i);
                        MemberInfo memberInfo = new MemberInfo();
                        memberInfo.userId = groupChatMember.getUserId();
                        groupChatMember.getRyId();
                        // The shown name is the member's getShowRemarkName value.
                        memberInfo.name = groupChatMember.getShowRemarkName();
                        memberInfo.avatar = groupChatMember.getAvatar();
                        arrayList.add(memberInfo);
                    }
                }
                return new Pair<>(info, arrayList);
            }

            @Override
            protected void onResult(Pair<GroupChatInfo, List<MemberInfo>> pair) {
                ((GroupDetailContract.View) GroupDetailPresenter.this.view).showGroupDetail(pair.first, pair.second);
            }
        });
    }

    public void setGroupDoNotDisturb(final long j, final boolean z) {
        execInternal(new ExecPresenter.Exec<Boolean>() {
            @Override
            protected Boolean compute() throws Exception {
                // z is passed straight through as the new setting for group j.
                ProviderFactory.getInstance().getGroupChatProvider().setDoNotDisturb(getStorageContext(), j, z);
                return true;
            }

            @Override
            protected void onResult(Boolean bool) {
                ((GroupDetailContract.View) GroupDetailPresenter.this.view).onGroupUpdated();
            }
        });
    }
}
