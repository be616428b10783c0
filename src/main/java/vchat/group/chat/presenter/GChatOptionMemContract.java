package vchat.group.chat.presenter;

import java.util.List;

import vchat.common.greendao.user.UserBase;
import vchat.common.mvp.ForegroundView;

/**
 * The contact picker that creates a group, or adds members to or removes members from one.
 */
public interface GChatOptionMemContract {

    /**
     * Only the view side is declared. The picker presenters push candidates through showMembers
     * and the outcome through showGroupResult.
     */
    interface View extends ForegroundView {
        /** The people to pick from that match keyword (all of them for an empty keyword). */
        void showMembers(List<UserBase> members, String keyword);

        /** The change went through; groupID is the RongCloud id of the group. */
        void showGroupResult(String groupID);
    }
}
