/*
 * Declares the one callback through which the member list screen gets the group together with its
 * member cells.
 */
package vchat.faceme.message.contract;

import java.util.List;

import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.ForegroundView;
import vchat.faceme.message.bean.MemberInfo;

/**
 * The full member list of a group.
 */
public interface GroupMemberContract {

    interface View extends ForegroundView {
        void showGroupMembers(GroupChatInfo groupChatInfo, List<MemberInfo> memberInfoList);
    }
}
