package vchat.faceme.message.contract;

import java.util.List;

import vchat.common.entity.response.RecommendGroup;
import vchat.common.mvp.ForegroundView;

/**
 * The recommended groups screen: the groups for the chosen tags, and joining one.
 */
public interface GroupRecommendContract {

    interface View extends ForegroundView {
        /**
         * The groups for the chosen tags.
         */
        void showRecommendList(List<RecommendGroup> recommendGroups);

        /**
         * groupId names the group that was joined.
         */
        void onGroupJoined(long groupId);
    }
}
