package vchat.contacts.search.transmit;

import java.util.List;

import vchat.common.entity.SearchTransmitBean;
import vchat.common.mvp.ForegroundView;

/**
 * The forward screen (/contacts/search/transmit).
 */
class SearchTransmitContract {

    /**
     * Callbacks the transmit presenter uses to update the result list and the selected-contacts strip.
     */
    interface View extends ForegroundView {

        void showSearchResults(List<SearchTransmitBean> transmitBeans);

        void showSelectedUsers(List<SearchTransmitBean> transmitBeans);
    }
}
