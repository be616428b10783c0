/*
 * Declares the callbacks of the night club queue screen: its loading, error and empty states, the
 * club config, the VIP state and the details of one product.
 */
package vchat.contacts.match.contract;

import vchat.common.entity.NightClubConfig;
import vchat.common.entity.ProductInfo;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundView;

public interface NightClubContract {

    /**
     * 夜生活
     */
    interface View extends ForegroundView {
        void showLoading();

        void hideLoading();

        void showConfig(NightClubConfig config);

        void showVipInfo(VipManager.VipInfo info);

        void showProductInfo(ProductInfo info);

        void showError();

        void showEmptyState();
    }
}
