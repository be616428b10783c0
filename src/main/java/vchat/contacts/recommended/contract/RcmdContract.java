package vchat.contacts.recommended.contract;

import java.util.ArrayList;

import vchat.common.entity.RecommendCategory;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * Contract of the recommendation screen: the tabs are the fixed "recommend" tab followed by one
 * tab per category the server lists.
 */
public interface RcmdContract {

    interface View extends ForegroundView {
        /**
         * The tab names to append after the existing tabs.
         */
        void showTabs(String[] names);
    }

    /**
     * Contract for the recommendation screen presenter; the view type is fixed to RcmdContract.View.
     */
    abstract class Presenter extends ForegroundPresenter<View> {

        public abstract ArrayList<RecommendCategory> getCategories();

        public abstract String[] getCategoryNames();

        public abstract void loadCategories();
    }
}
