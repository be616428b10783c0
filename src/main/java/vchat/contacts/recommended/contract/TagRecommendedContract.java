package vchat.contacts.recommended.contract;

import java.util.ArrayList;

import vchat.common.entity.RecommendCategory;
import vchat.common.entity.RecommendUser;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

public interface TagRecommendedContract {

    interface View extends ForegroundView {

        /**
         * When isRefresh is true the list replaces what is shown; otherwise the users are added to it.
         */
        void showUsers(boolean isRefresh, ArrayList<RecommendUser> users);

        void finishRefresh();
    }

    /**
     * Presenter that loads users for one recommended category and hands them to the view.
     */
    abstract class Presenter extends ForegroundPresenter<View> {

        /**
         * isRefresh is passed through so the view knows whether to replace or append the list.
         */
        public abstract void selectTag(boolean isRefresh, RecommendCategory category);
    }
}
