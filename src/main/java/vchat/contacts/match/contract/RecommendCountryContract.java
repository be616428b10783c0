package vchat.contacts.match.contract;

import java.util.List;

import vchat.common.entity.AnchorResponse;
import vchat.common.manager.CountryManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;
import vchat.common.mvp.LocaleException;

/**
 * Explore by country: the country tabs, each country's users page by page, the VIP state that
 * unlocks the other countries and the free call with a host.
 */
public interface RecommendCountryContract {

    interface View extends ForegroundView {
        /** The country tabs, in the server's order (a "Global" tab first when needed). */
        void showNavTitleList(List<CountryManager.Country> titles);

        /** Every user loaded so far; loadMore tells whether a later page was asked for. */
        void showRecommendList(List<Object> recommendList, boolean hasMore, boolean loadMore);

        /**
         * A failed load; loadMore tells whether it was a later page.
         */
        void showLoadError(LocaleException e, boolean loadMore);

        /** The VIP state re-read to place the free call. */
        void updateVipInfo(VipManager.VipInfo vipInfo);

        /**
         * The VIP state that decides which countries are unlocked.
         */
        void showVipInfo(VipManager.VipInfo vipInfo);

        /** The host offered for a free call, with the free minutes left. */
        void showFreeVideoAnchor(AnchorResponse res, Integer winFreeVideoTimes, boolean isDirectCall);
    }

    abstract class Presenter extends ForegroundPresenter<View> {
    }
}
