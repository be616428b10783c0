package vchat.faceme.message.contract;

import java.util.List;

import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.ForegroundView;
import vchat.faceme.message.bean.MemberInfo;

/**
 * The group detail screen: the group with its members, leaving it, and its settings.
 */
public interface GroupDetailContract {

    interface View extends ForegroundView {
        /**
         * memberInfoList holds grid cells, so it may include add and remove cells (MemberInfo
         * types 1 and 2) beside members.
         */
        void showGroupDetail(GroupChatInfo groupChatInfo, List<MemberInfo> memberInfoList);

        /** The user is no longer in the group. */
        void onGroupDismissed();

        /**
         * A change to the group's settings was saved.
         */
        void onGroupUpdated();
    }
}
