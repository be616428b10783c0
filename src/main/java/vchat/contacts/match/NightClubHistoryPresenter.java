/*
 * Loads the night club history from one endpoint and shows it in the view, with the response type
 * chosen by the signed-in user's role. loadHistory sends the same request either way. For a night
 * club host it parses the reply as a NightHistoryListBean, and for anyone else as a
 * NightUserListBean. After either list reaches onResult it calls refreshVip, so the view gets the
 * list first and the VIP state after it.
 */
package vchat.contacts.match;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import vchat.common.entity.NightHistoryListBean;
import vchat.common.entity.NightUserListBean;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.ForegroundPresenter;
import vchat.contacts.match.contract.NighClubHistoryContract;

/**
 * Night club history (GetNightClubHistory): a host gets the guests of their rooms with what each
 * visit earned, anyone else the hosts they met. The VIP state follows the list, since the list is
 * only readable with VIP.
 */
public class NightClubHistoryPresenter extends ForegroundPresenter<NighClubHistoryContract.View> {

    /**
     * Both branches of loadHistory post to this same path; only the class the reply is parsed into
     * differs.
     */
    private static final String HISTORY = "/xchat/user/userApi/GetNightClubHistory";

    public void loadHistory() {
        if (UserManager.getInstance().getUser().isNightClubHost()) {
            execInternal(new ExecPresenter.Exec<NightHistoryListBean>(true) {
                @Override
                protected NightHistoryListBean compute() throws Exception {
                    RestClientBuilder builder = RestClient.builder();
                    builder.url(HISTORY);
                    return (NightHistoryListBean) builder.build(NightHistoryListBean.class).execute();
                }

                @Override
                protected void onResult(NightHistoryListBean bean) {
                    // The view may detach while the request runs, so it is checked here;
                    // refreshVip is still started without it.
                    if (view != null) {
                        view.showHistoryItems(bean.getList());
                    }
                    // Chained after the list rather than run in parallel, so the VIP request
                    // starts only once a parsed list has reached onResult.
                    refreshVip();
                }
            });
        } else {
            execInternal(new ExecPresenter.Exec<NightUserListBean>(true) {
                @Override
                protected NightUserListBean compute() throws Exception {
                    RestClientBuilder builder = RestClient.builder();
                    builder.url(HISTORY);
                    return (NightUserListBean) builder.build(NightUserListBean.class).execute();
                }

                @Override
                protected void onResult(NightUserListBean bean) {
                    if (view != null) {
                        view.showUserHistory(bean.getList());
                    }
                    refreshVip();
                }
            });
        }
    }

    /**
     * Public, so the view can re-read the VIP state on its own; the fetch runs in compute and the
     * result reaches the view in onResult.
     */
    public void refreshVip() {
        execInternal(new ExecPresenter.Exec<VipManager.VipInfo>(false) {
            @Override
            protected VipManager.VipInfo compute() throws Exception {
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
}
