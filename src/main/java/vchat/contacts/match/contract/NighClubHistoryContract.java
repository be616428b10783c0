/*
 * Declares what the night club history screen shows. A host's history arrives through
 * showHistoryItems and anyone else's through showUserHistory, followed by the VIP state.
 */
package vchat.contacts.match.contract;

import java.util.List;

import vchat.common.entity.NightHistoryListBean;
import vchat.common.entity.NightUserListBean;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundView;

public interface NighClubHistoryContract {

    /**
     * 夜生活历史记录
     */
    interface View extends ForegroundView {

        void showUserHistory(List<NightUserListBean.HistoryUser> users);

        void showHistoryItems(List<NightHistoryListBean.HistoryItem> items);

        void showVipInfo(VipManager.VipInfo vipInfo);
    }
}
