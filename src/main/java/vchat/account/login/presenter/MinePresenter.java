package vchat.account.login.presenter;

import androidx.annotation.NonNull;

import vchat.account.login.contract.MineContract;
import vchat.common.manager.CountryManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;

/**
 * The "Me" tab's data: the wallet and VIP state through VipManager, and the user's country. All
 * loads run in the background; a failure keeps what the tab already shows.
 */
public class MinePresenter extends MineContract.Presenter {

    @Override
    public void loadBalance() {
        execInternal(new ExecPresenter.Exec<Long>() {
            @Override
            protected Long compute() {
                // Each call fetches the whole VIP info again just for the balance.
                return VipManager.getInstance().fetchVipInfo().getBalance();
            }

            @Override
            protected void onResult(Long balance) {
                if (isViewAttached()) {
                    view.showBalance(balance);
                }
            }

            // Left empty: the balance shown stays and no message appears.
            @Override
            protected void reportError(@NonNull LocaleException e) {
            }
        });
    }

    /** Looks the country up by its id; an unknown id leaves the flag as it is. */
    @Override
    public void loadCountryName(int nation) {
        execInternal(new ExecPresenter.Exec<String>() {
            @Override
            protected String compute() {
                // The map is keyed by country id.
                CountryManager.Country country = CountryManager.Companion.getInstance().getCountryMap().get(nation);
                return country == null ? null : country.getFlag();
            }

            @Override
            protected void onResult(String flag) {
                // A null flag means an unknown id, so the view is left as it is.
                if (flag != null && isViewAttached()) {
                    view.showNickname(flag);
                }
            }

            @Override
            protected void reportError(@NonNull LocaleException e) {
            }
        });
    }

    /** On failure the last info VipManager kept is shown (null before any fetch). */
    @Override
    public void loadVipInfo() {
        execInternal(new ExecPresenter.Exec<VipManager.VipInfo>() {
            @Override
            protected VipManager.VipInfo compute() {
                return VipManager.getInstance().fetchVipInfo();
            }

            @Override
            protected void onResult(VipManager.VipInfo vipInfo) {
                if (isViewAttached()) {
                    view.showVipInfo(vipInfo);
                }
            }

            @Override
            protected void reportError(@NonNull LocaleException e) {
                // Falls back to the info VipManager already holds.
                if (isViewAttached()) {
                    view.showVipInfo(VipManager.getInstance().getVipInfo());
                }
            }
        });
    }
}
