package vchat.contacts.recommended.contract;

import vchat.common.entity.RecommendCategory;
import vchat.common.mvp.ForegroundPresenter;

/**
 * Presenter that loads users for one recommended category and hands them to the view.
 */
public abstract class TagRecommendedContract$Presenter extends ForegroundPresenter<TagRecommendedContract$View> {

    /**
     * isRefresh is passed through so the view knows whether to replace or append the list.
     */
    public abstract void selectTag(boolean isRefresh, RecommendCategory category);
}
