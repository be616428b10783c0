/*
 * Lists the night-club users the current user has been matched with, along with each match's
 * duration, and gates access behind VIP. presenter.loadHistory fills the list through
 * showUserHistory. showVipInfo either unlocks the list or lays a blur and a VIP-center prompt over
 * it. The activity also listens for avatar image loads from every row, so a visible blur is
 * redrawn as pictures arrive. Tapping a row or its chat button opens the user's detail page or a
 * private conversation; both do nothing until VIP has been seen as active.
 */
package vchat.contacts.match;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.github.mmin18.widget.RealtimeBlurView;
import com.kevin.core.imageloader.OnImageLoadedListener;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.R;
import vchat.common.analytics.Analytics;
import vchat.common.constant.Values;
import vchat.common.entity.NightHistoryListBean;
import vchat.common.entity.NightUserListBean;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.VipChangeEvent;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.util.TimeUtil;
import vchat.common.widget.ContactTitleBar;
import vchat.common.widget.UserAvatarView;
import vchat.common.widget.UserNameView;
import vchat.contacts.match.contract.NighClubHistoryContract;

public class NormalNightHistoryActivity extends ForegroundActivity<NightClubHistoryPresenter> implements NighClubHistoryContract.View, OnImageLoadedListener {
    ContactTitleBar titleBar;
    AppCompatTextView vipVisibleView;
    LinearLayout emptyView;
    RealtimeBlurView blurView;
    RecyclerView recyclerView;
    private Adapter adapter;
    /**
     * Set to true by showVipInfo when VIP time is positive; nothing in this class sets it back to
     * false. The adapter's click handlers check it.
     */
    private boolean vipActive;

    @Override
    @Nullable
    protected NightClubHistoryPresenter createPresenter() {
        return new NightClubHistoryPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(vchat.contacts.R.layout.activity_normal_night_history);

        titleBar = findViewById(vchat.contacts.R.id.title_bar);
        vipVisibleView = findViewById(vchat.contacts.R.id.vip_visible);
        emptyView = findViewById(vchat.contacts.R.id.no_data_view);
        blurView = findViewById(vchat.contacts.R.id.blur_view);
        recyclerView = findViewById(vchat.contacts.R.id.recyclerView);

        EventBus.getDefault().register(this);

        titleBar.getToolbar().setTitleColor(R.color.common_color_212121);
        titleBar.getToolbar().setTitle(getString(vchat.contacts.R.string.string_history));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new Adapter(this);
        recyclerView.setAdapter(adapter);

        vipVisibleView.setOnClickListener(this::onVipCenterClicked);

        // Results come back through showUserHistory.
        presenter.loadHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void onVipCenterClicked(View view) {
        // Opens the VIP center page with the given query appended.
        LocalH5Provider.getInstance().openVipCenter(this, getString(R.string.vip_center), "?from=36");
    }

    @Override
    public void onLoadFailed(Throwable e) {
        // While the blur covers the list, each avatar load event schedules a redraw of the blur
        // 300 ms later, so the blurred image picks up the newly drawn rows.
        if (blurView != null && blurView.getVisibility() == View.VISIBLE) {
            blurView.postInvalidateDelayed(300);
        }
    }

    @Override
    public void onProgress(int progress, int max) {
        // Every progress report schedules the same redraw.
        if (blurView != null && blurView.getVisibility() == View.VISIBLE) {
            blurView.postInvalidateDelayed(300);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VipChange(VipChangeEvent event) {
        // Refreshes VIP state so that a purchase unlocks the list through showVipInfo.
        presenter.refreshVip();
    }

    @Override
    public void showVipInfo(VipManager.VipInfo info) {
        // Active VIP removes the overlay and enables row clicks.
        if (info != null && info.getVipTime() > 0L) {
            vipActive = true;
            blurView.setVisibility(View.GONE);
            vipVisibleView.setVisibility(View.GONE);
        } else if (emptyView.getVisibility() == View.GONE) {
            blurView.setVisibility(View.VISIBLE);
            vipVisibleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showHistoryItems(List<NightHistoryListBean.HistoryItem> items) {

    }

    @Override
    public void showUserHistory(List<NightUserListBean.HistoryUser> historyUsers) {
        // A null list changes nothing. An empty one shows the empty view, which also stops a later
        // showVipInfo from adding the overlay.
        if (historyUsers != null) {
            if (historyUsers.size() > 0) {
                adapter.setNewData(historyUsers);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds each history user into a row and routes its clicks.
     */
    private class Adapter extends BaseQuickAdapter<NightUserListBean.HistoryUser, BaseViewHolder> {
        private NormalNightHistoryActivity activity;

        public Adapter(NormalNightHistoryActivity activity) {
            super(vchat.contacts.R.layout.contacts_item_match_history_layout);
            this.activity = activity;
        }

        @Override
        protected void convert(BaseViewHolder helper, NightUserListBean.HistoryUser item) {
            UserAvatarView avatarView = helper.getView(vchat.contacts.R.id.avatar);
            // Registers the activity for this avatar's load events, which drive the blur redraws.
            avatarView.getmFaceImageView().setOnImageLoadedListener(activity);
            avatarView.setUser(item.getOther_user_info());
            UserNameView nameView = helper.getView(vchat.contacts.R.id.name);
            nameView.setText(item.getOther_user_info().getNickname());
            // Any non-zero vip value gets the gold name color.
            if (item.getOther_user_info().getVip() != 0) {
                nameView.setTextColor(ContextCompat.getColor(getBaseContext(), vchat.contacts.R.color.common_color_CA8A00));
            } else {
                nameView.setTextColor(ContextCompat.getColor(getBaseContext(), vchat.contacts.R.color.common_color_212121));
            }
            // Shows the match duration as formatted by TimeUtil.formatDuration.
            helper.setText(vchat.contacts.R.id.time, TimeUtil.formatDuration(item.getDuration()));

            // Click listeners are set on every bind because recycled rows still carry the previous
            // item's listeners.
            helper.itemView.setOnClickListener(v -> openUserDetail(item, v));
            helper.getView(vchat.contacts.R.id.to_chat).setOnClickListener(v -> openConversation(item, v));
        }

        private void openUserDetail(NightUserListBean.HistoryUser item, View view) {
            // Taps from users without VIP fall through with no action.
            if (vipActive) {
                Postcard postcard = ARouter.getInstance().build("/contacts/detail");
                postcard.withLong("user_id", item.getOther_user_info().getUserId());
                postcard.navigation();
            }
        }

        private void openConversation(NightUserListBean.HistoryUser item, View view) {
            if (vipActive) {
                HashMap params = new HashMap<>();
                params.put("uid", item.getOther_user_info().getUserId());
                // Records the click with the other user's id before navigating.
                Analytics.getInstance().trackClickWithParams("130", params);
                Postcard postcard = ARouter.getInstance().build("/message/conversation/detail");
                // The conversation is addressed by the other user's ryId, not by their numeric
                // user id.
                postcard.withString("targetId", item.getOther_user_info().getRyId());
                postcard.withInt("type", Values.CONVERSATION_PRIVATE);
                postcard.navigation(NormalNightHistoryActivity.this);
            }
        }
    }
}
