package vchat.contacts.match.contract;

import vchat.common.entity.ProductInfo;
import vchat.common.entity.RecommendUser;
import vchat.common.entity.response.MatchData;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundView;

/**
 * 匹配视图
 */
public interface MatchContract$View extends ForegroundView {
    /**
     * Show loading state
     * <p>
     * 显示加载状态
     */
    void showLoadingState();

    /**
     * Show the recommendation
     * <p>
     * 显示推荐信息
     */
    void showMatchData(MatchData data);

    /**
     * Show vip information
     * <p>
     * 显示VIP信息
     */
    void showVipInfo(VipManager.VipInfo data);

    /**
     * Show more recommendation
     * <p>
     * 显示更多的推荐
     */
    void showMoreMatchData(MatchData data);

    /**
     * Show there is no more user
     * <p>
     * 显示没有更多的用户
     */
    void showNoMoreUsers();

    /**
     * Show product dialog
     * <p>
     * 显示产品对话框
     */
    void showProductDialog(RecommendUser user, int callType, ProductInfo productInfo);
}
