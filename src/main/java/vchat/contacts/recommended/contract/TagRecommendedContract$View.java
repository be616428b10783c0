package vchat.contacts.recommended.contract;

import java.util.ArrayList;

import vchat.common.entity.RecommendUser;
import vchat.common.mvp.ForegroundView;

public interface TagRecommendedContract$View extends ForegroundView{

    /**
     * When isRefresh is true the list replaces what is shown; otherwise the users are added to it.
     */
    void showUsers(boolean isRefresh, ArrayList<RecommendUser> users);

    void finishRefresh();
}
