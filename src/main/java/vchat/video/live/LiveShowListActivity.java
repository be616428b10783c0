/*
 * Lists the live shows supplied by the presenter, with the viewer's diamond balance. Tapping a row
 * opens the show, or a diamond offer if the balance is too low. Two flags control paging: loading
 * blocks a second request while one is pending, and end stops requests after an empty page. The
 * presenter's list callbacks reset both flags. The balance is redrawn on resume, on each list
 * update, and on VipChangeEvent, which the page receives from onCreate until onDestroy.
 */
package vchat.video.live;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.imageloader.FaceImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.entity.LiveRoomInfo;
import vchat.common.manager.VipChangeEvent;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.widget.dialog.RechargeDiamondsDialog;
import vchat.common.widget.dialog.RoomPayListDialog;
import vchat.video.R;

/**
 * The live shows now on (GetLives, paged as the list is scrolled to its end). Tapping a show
 * enters it when the balance covers its first minute, otherwise diamonds are offered.
 */
@Route(path = "/video/live_show_list")
public class LiveShowListActivity extends ForegroundActivity<LiveShowListPresenter> implements VideoLiveShowListContract.View {

    /** from of the diamond products offered here. */
    private static final int RECHARGE_FROM = 40;

    private TextView balanceText;
    private TextView emptyText;
    private Adapter adapter;
    /**
     * True while a page request is pending. It is set here before each request and cleared by
     * showHosts or onHostsEmpty.
     */
    private boolean loading;
    /**
     * Set by an empty page and cleared by a non-empty one, so scrolling stops asking for pages
     * once the list has run out.
     */
    private boolean end;

    @Nullable
    @Override
    protected LiveShowListPresenter createPresenter() {
        return new LiveShowListPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_show_list);
        balanceText = findViewById(R.id.tv_balance);
        emptyText = findViewById(R.id.tv_empty);
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((a, view, position) -> onHostClick(position));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Asks only when scrolling down reaches the last row. With 20 rows, a last visible
                // position of 19 triggers a request and 18 does not.
                if (!loading && !end && dy > 0
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    // Set before the call, so later scroll events do not start a second request
                    // before the answer arrives.
                    loading = true;
                    presenter.loadHosts(false);
                }
            }
        });
        EventBus.getDefault().register(this);
        presenter.loadVipInfo();
        // The first page counts as loading too, so a scroll before it arrives does not request
        // another page.
        loading = true;
        presenter.loadHosts(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showBalance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /** The presenter reloads the balance on the same event; this shows what it has. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipChange(VipChangeEvent event) {
        if (event.getInfo() != null) {
            balanceText.setText(getString(R.string.live_show_list_balance, (int) event.getInfo().getBalance()));
        }
    }

    private void showBalance() {
        balanceText.setText(getString(R.string.live_show_list_balance, (int) presenter.getBalance()));
    }

    private void onHostClick(int position) {
        // A busy host (isBusy 1) ignores the tap; its row shows the busy label.
        if (presenter.getHost(position).getIsBusy() == 1) {
            return;
        }
        if (presenter.canAffordHost(position)) {
            presenter.enterHostRoom(position);
        } else {
            // The recharge dialog gets RECHARGE_FROM and the current balance. Choosing a product
            // opens the payment list for that product, with RECHARGE_FROM passed as text.
            RechargeDiamondsDialog.Companion.show(getSupportFragmentManager(), RECHARGE_FROM, presenter.getBalance(),
                    product -> new RoomPayListDialog(product, String.valueOf(RECHARGE_FROM))
                            .showDialog(getSupportFragmentManager()));
        }
    }

    @Override
    public void showHosts(List<LiveRoomInfo> hosts, boolean refresh) {
        loading = false;
        end = false;
        emptyText.setVisibility(View.GONE);
        // hosts is the whole list so far, so the adapter's data is replaced rather than appended
        // to.
        adapter.setNewData(hosts);
        showBalance();
    }

    @Override
    public void onHostsEmpty(boolean refresh) {
        loading = false;
        end = true;
        // Only an empty first page clears the rows and shows the empty label. An empty later page
        // leaves the rows already shown.
        if (refresh) {
            adapter.getData().clear();
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDataChanged() {
        adapter.notifyDataSetChanged();
        // If a dropped host leaves the list empty, the empty label is shown. The label is not
        // hidden here when rows remain.
        if (adapter.getData().isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    private class Adapter extends BaseQuickAdapter<LiveRoomInfo, BaseViewHolder> {

        Adapter() {
            super(R.layout.video_live_show_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, LiveRoomInfo item) {
            FaceImageView avatar = helper.getView(R.id.iv_avatar);
            avatar.asCircle();
            avatar.loadUrl(item.creator.getAvatar());
            helper.setText(R.id.tv_name, item.creator.getNickname());
            FaceImageView flag = helper.getView(R.id.iv_flag);
            // Rows are recycled, so the flag image is hidden when the creator has no flag URL and
            // made visible again otherwise.
            if (TextUtils.isEmpty(item.creator.flag)) {
                flag.setVisibility(View.GONE);
            } else {
                flag.setVisibility(View.VISIBLE);
                flag.loadUrl(item.creator.flag);
            }
            // The state label reads busy for isBusy 1 and watch otherwise, which matches the rows
            // onHostClick lets through.
            helper.setText(R.id.tv_price, getString(R.string.live_show_list_price, item.getPrice()));
            helper.setText(R.id.tv_state, getString(item.getIsBusy() == 1
                    ? R.string.live_show_list_busy : R.string.live_show_list_watch));
        }
    }
}
