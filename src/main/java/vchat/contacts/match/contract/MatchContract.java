package vchat.contacts.match.contract;

import vchat.common.entity.LureInfo;
import vchat.common.entity.ProductInfo;
import vchat.common.entity.RecommendUser;
import vchat.common.entity.response.MatchData;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * The match screen. The presenter loads a batch of recommended users and moves through it with
 * likeUser, skipUser and nextUser. It can match automatically and offers the call product. The
 * view shows the batch, later batches, the end of the users and the VIP state. After pause,
 * nothing started before may reach the view.
 */
public interface MatchContract {

    /**
     * 匹配视图
     */
    interface View extends ForegroundView {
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

    /**
     * <p>
     * 匹配的呈现器
     */
    abstract class Presenter extends ForegroundPresenter<View> {

        /**
         * 加载推荐用户
         */
        public abstract void loadRecommendUsers();

        /**
         * 开始匹配
         */
        public abstract void startMatching();

        /**
         * 停止匹配
         */
        public abstract void stopMatching();

        /**
         * Get the lure info
         *
         * @return the lure info, may be null
         */
        public abstract LureInfo getLureInfo();

        /**
         * Set to match some users automatically
         * <p>
         * 自动匹配一些用户
         *
         * @param auto true if we want to match some users automatically, otherwise not
         */
        public abstract void setAutoMatch(boolean auto);

        /**
         * Like the user
         * <p>
         * 喜欢用户
         */
        public abstract void likeUser(final RecommendUser user);

        /**
         * Go to the next user
         * <p>
         * 加载下一个用户
         */
        public abstract void nextUser();

        /**
         * Skip the user
         */
        public abstract void skipUser(final RecommendUser user);

        /**
         * Fetches the call product when not cached yet, then offers it for the current user.
         */
        public abstract void showCallProductDialog();

        /**
         * The match page is hidden or stopped: nothing started for it may show up any more.
         */
        public abstract void pause();
    }
}
