package vchat.contacts.match.contract;

import vchat.common.entity.LureInfo;
import vchat.common.entity.RecommendUser;
import vchat.common.mvp.ForegroundPresenter;

/**
 * <p>
 * 匹配的呈现器
 */
public abstract class MatchContract$Presenter extends ForegroundPresenter<MatchContract$View> {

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
     * Refresh recommendation list
     * <p>
     * 刷新推荐列表
     */
    public abstract void refreshUsers();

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
}
