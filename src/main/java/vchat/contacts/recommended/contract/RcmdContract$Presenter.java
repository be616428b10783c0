package vchat.contacts.recommended.contract;

import java.util.ArrayList;

import vchat.common.entity.RecommendCategory;
import vchat.common.mvp.ForegroundPresenter;

/**
 * Contract for the recommendation screen presenter; the view type is fixed to RcmdContract$View.
 */
public abstract class RcmdContract$Presenter extends ForegroundPresenter<RcmdContract$View> {

    public abstract ArrayList<RecommendCategory> getCategories();

    public abstract String[] getCategoryNames();

    public abstract void loadCategories();
}
