package vchat.contacts.match;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import org.greenrobot.eventbus.EventBus;

import vchat.common.entity.response.ProductInfoResponse;
import vchat.common.event.NightClubEvent;
import vchat.common.live.NightClubManager;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.LocaleException;
import vchat.contacts.match.contract.NightClubContract;

/**
 * Night club queue: a guest applies (to any host, or to one host) and waits until the server admits
 * them (NightClubManager then opens the room); a night club host opens a room of their own instead.
 * Also the VIP state and the speed-up product shown while waiting.
 */
public class NightClubPresenter extends ForegroundPresenter<NightClubContract.View> {

    /**
     * Starts matching. targetId 0 applies to any host; a night club host with no target opens
     * their own room. Applying ends in hideLoading, opening a room in showEmptyState.
     */
    public void startMatch(final long targetId) {
        // Decided once, before the task runs. A non-zero target always means applying, even for a
        // host.
        final boolean host = targetId == 0 && UserManager.getInstance().getUser().isNightClubHost();
        execInternal(new ExecPresenter.Exec<Boolean>(false) {
            @Override
            protected Boolean compute() throws Exception {
                // The config is loaded first when missing, so creating a room or applying has it.
                if (NightClubManager.getInstance().getConfig() == null) {
                    NightClubManager.getInstance().fetchConfig();
                }
                if (host) {
                    return NightClubManager.getInstance().createRoom();
                }
                NightClubManager.getInstance().applyJoin(targetId);
                // Counts as applied whenever applyJoin returns normally. Being admitted comes
                // later, through NightClubManager.
                return true;
            }

            @Override
            protected void onResult(Boolean ok) {
                if (view == null) {
                    return;
                }
                // Applying only ends the loading state; the wait for admission goes on elsewhere.
                if (!host) {
                    view.hideLoading();
                } else if (ok == null || !ok) {
                    view.showError();
                } else {
                    // Once the room is created: go live, clear this screen, then post the event.
                    NightClubManager.getInstance().navigateToLive();
                    view.showEmptyState();
                    NightClubEvent event = new NightClubEvent();
                    event.setType(6);
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            protected void reportError(LocaleException e) {
                // Besides the base handling, the view leaves its waiting state on failure too.
                super.reportError(e);
                if (view != null) {
                    view.showError();
                }
            }
        });
    }

    /** Leaves the queue; showLoading tells the view it is out. */
    public void exitMatch() {
        execInternal(new ExecPresenter.Exec<Boolean>(true) {
            @Override
            protected Boolean compute() throws Exception {
                return NightClubManager.getInstance().cancelGuestApply();
            }

            @Override
            protected void onResult(Boolean cancelled) {
                // Shown whether or not the cancel took effect; the result is not read.
                if (view != null) {
                    view.showLoading();
                }
            }

            @Override
            protected void reportError(LocaleException e) {
                super.reportError(e);
                // Even when the cancel fails the view is told it is out.
                if (view != null) {
                    view.showLoading();
                }
            }
        });
    }

    /** Leaves the queue for one host; showLoading tells the view it is out. */
    public void leaveWaiting(final long userId) {
        execInternal(new ExecPresenter.Exec<Boolean>(true) {
            @Override
            protected Boolean compute() throws Exception {
                // Only the application to this host is withdrawn.
                return NightClubManager.getInstance().cancelGuestApplyTo(userId);
            }

            @Override
            protected void onResult(Boolean cancelled) {
                if (view != null) {
                    view.showLoading();
                }
            }

            @Override
            protected void reportError(LocaleException e) {
                super.reportError(e);
                if (view != null) {
                    view.showLoading();
                }
            }
        });
    }

    /** The VIP state; the config (with the speed-up product) is loaded first when missing. */
    public void refreshVip() {
        execInternal(new ExecPresenter.Exec<VipManager.VipInfo>(false) {
            @Override
            protected VipManager.VipInfo compute() throws Exception {
                // Loaded here too, because the speed-up product comes from the config.
                if (NightClubManager.getInstance().getConfig() == null) {
                    NightClubManager.getInstance().fetchConfig();
                }
                return VipManager.Companion.getInstance().fetchVipInfo();
            }

            @Override
            protected void onResult(VipManager.VipInfo info) {
                if (view != null) {
                    view.showVipInfo(info);
                }
            }
        });
    }

    /** The product that speeds up the queue (the config's speedup_product_id). */
    public void buySpeedUp(final int productId) {
        execInternal(new ExecPresenter.Exec<ProductInfoResponse>(false) {
            @Override
            protected ProductInfoResponse compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat.paycenter/payCenterApiH5/getProductById");
                // Sent as the request's product_id parameter.
                builder.params("product_id", productId);
                return (ProductInfoResponse) builder.build(ProductInfoResponse.class).execute();
            }

            @Override
            protected void onResult(ProductInfoResponse response) {
                // A null response leaves the view unchanged.
                if (view != null && response != null) {
                    view.showProductInfo(response.getInfo());
                }
            }
        });
    }
}
