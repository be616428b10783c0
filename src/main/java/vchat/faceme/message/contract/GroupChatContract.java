package vchat.faceme.message.contract;

import java.util.List;

import vchat.common.entity.response.RecommendGroupResponse;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.ForegroundView;

/**
 * The group list screen: the user's groups, the recommend entry and its badge.
 */
public interface GroupChatContract {

    interface View extends ForegroundView {
        /** The recommendations kept for the entry; the entry shows when they carry card_info. */
        void showRecommendGroups(RecommendGroupResponse response);

        /**
         * The user's groups, as the list to show.
         */
        void showGroupChats(List<GroupChatInfo> infoList);

        /** Fresh recommendations after the entry was tapped: their groups, else their tags. */
        void showMoreRecommendGroups(RecommendGroupResponse response);

        /**
         * The number of groups, for display beside the list.
         */
        void onGroupCountLoaded(int count);
    }
}
