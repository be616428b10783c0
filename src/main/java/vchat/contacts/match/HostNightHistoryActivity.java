/*
 * Shows one screen of history rows. onCreate builds the list and the empty view and then asks the
 * presenter to load, and the presenter answers through showHistoryItems, which either shows the
 * empty view or hands the rows to the adapter. Each row binds one item's other user, together with
 * a duration and coin line and two navigation targets taken from that same user.
 */
package vchat.contacts.match;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import vchat.common.constant.Values;
import vchat.common.entity.NightHistoryListBean;
import vchat.common.entity.NightUserListBean;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.util.TimeUtil;
import vchat.common.widget.ContactTitleBar;
import vchat.common.widget.UserAvatarView;
import vchat.common.widget.UserNameView;
import vchat.contacts.R;
import vchat.contacts.match.contract.NighClubHistoryContract;

/**
 * A night club host's history: every guest of the host's rooms, how long they stayed and the
 * coins the visit earned. Hosts see it in full; a row opens the guest's profile, "chat" a chat.
 */
public class HostNightHistoryActivity extends ForegroundActivity<NightClubHistoryPresenter> implements NighClubHistoryContract.View {

    private View emptyView;
    private Adapter adapter;

    @Nullable
    @Override
    protected NightClubHistoryPresenter createPresenter() {
        return new NightClubHistoryPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_night_history);
        ContactTitleBar titleBar = findViewById(R.id.title_bar);
        emptyView = findViewById(R.id.no_data_view);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        titleBar.getToolbar().setTitle(getString(R.string.string_history));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        // Loading starts only after emptyView and adapter are set, because showHistoryItems uses
        // both.
        presenter.loadHistory();
    }

    @Override
    public void showUserHistory(List<NightUserListBean.HistoryUser> users) {
    }

    @Override
    public void showHistoryItems(List<NightHistoryListBean.HistoryItem> items) {
        // Null or empty input shows the empty view and leaves the adapter's rows as they were.
        if (items == null || items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            // setNewData replaces every row with the given items.
            adapter.setNewData(items);
        }
    }

    @Override
    public void showVipInfo(VipManager.VipInfo vipInfo) {
    }

    private class Adapter extends BaseQuickAdapter<NightHistoryListBean.HistoryItem, BaseViewHolder> {

        Adapter() {
            super(R.layout.contacts_item_match_history_layout);
        }

        @Override
        protected void convert(BaseViewHolder helper, NightHistoryListBean.HistoryItem item) {
            UserAvatarView avatarView = helper.getView(R.id.avatar);
            // The avatar, the name and both click targets all read from the item's other user
            // info.
            avatarView.setUser(item.getOther_user_info());
            UserNameView nameView = helper.getView(R.id.name);
            nameView.setText(item.getOther_user_info().getNickname());
            // One string shows the formatted duration and the coins, which are cast to int before
            // formatting.
            helper.setText(R.id.time, getString(R.string.night_history_duration,
                    TimeUtil.formatDuration(item.getDuration()), (int) item.getX_coin()));
            // A row tap opens the detail route with the other user's id.
            helper.itemView.setOnClickListener(v -> ARouter.getInstance().build("/contacts/detail")
                    .withLong("user_id", item.getOther_user_info().getUserId())
                    .navigation());
            // The chat button opens a private conversation whose target is the other user's ryId,
            // navigated from this activity.
            helper.getView(R.id.to_chat).setOnClickListener(v -> ARouter.getInstance()
                    .build("/message/conversation/detail")
                    .withString("targetId", item.getOther_user_info().getRyId())
                    .withInt("type", Values.CONVERSATION_PRIVATE)
                    .navigation(HostNightHistoryActivity.this));
        }
    }
}
