/*
 * Shows a vertical list of the user's past match partners and gates access to them behind VIP
 * status. onCreate asks the presenter for match records, and the presenter answers through
 * showMatchUsers or showEmptyView. A VipChangeEvent makes the presenter reload VIP info, which
 * arrives at showVipInfo. For non-VIP users that callback keeps a blur overlay and a VIP prompt
 * over the list. Row taps navigate only once vipActive is true. Avatar image callbacks schedule
 * blur redraws so the overlay is recomputed as pictures arrive.
 */
package vchat.video.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.github.mmin18.widget.RealtimeBlurView;
import com.kevin.core.imageloader.OnImageLoadedListener;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.R;
import vchat.common.analytics.Analytics;
import vchat.common.constant.Values;
import vchat.common.entity.UserListBean;
import vchat.common.entity.matchvideo.MatchConfig;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.VipChangeEvent;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.util.TimeUtil;
import vchat.common.widget.ContactTitleBar;
import vchat.common.widget.UserAvatarView;
import vchat.common.widget.UserNameView;
import vchat.video.R2;
import vchat.video.contract.VideoMatchContract;
import vchat.video.presenter.VideoMatchCallPresenter;

/**
 * Routed by path rather than started directly. It implements OnImageLoadedListener so each row's
 * avatar can report load progress back to this screen.
 */
@Route(path = "/video/match/history")
@Deprecated
public class VideoHistoryActivity extends ForegroundActivity<VideoMatchCallPresenter>
        implements VideoMatchContract.View, OnImageLoadedListener {
    @BindView(R2.id.no_data_view)
    LinearLayout                  noDataView;
    @BindView(R2.id.recycler_view)
    RecyclerView                  recyclerView;
    @BindView(R2.id.title_bar)
    ContactTitleBar               titleBar;
    @BindView(R2.id.blurView)
    RealtimeBlurView              blurView;
    @BindView(R2.id.tvVipVisible)
    AppCompatTextView             vipVisible;
    private   List<UserListBean.MatchUser> matchUsers;
    /**
     * Set to true by showVipInfo when VIP time is positive. Row and chat clicks do nothing while
     * this is false.
     */
    private   boolean             vipActive;
    private   Adapter             adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(vchat.video.R.layout.activity_video_match_history);
        titleBar.getToolbar().setTitleRes(vchat.video.R.string.match_history);
        titleBar.getToolbar().setTitleColorRes(R.color.common_color_212121);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new Adapter(this);
        recyclerView.setAdapter(adapter);
        // The go button in the empty view returns RESULT_OK. VideoMatchingActivity opens this
        // screen with request code 100 and starts a new match on that result.
        findViewById(vchat.video.R.id.tv_go).setOnClickListener(this::onBackClick);
        vipVisible.setOnClickListener(this::onVipCenterClick);
        // Results come back asynchronously through showMatchUsers or showEmptyView.
        presenter.loadMatchRecord();
    }


    private void onBackClick(View v) {
        setResult(RESULT_OK);
        finish();
    }

    private void onVipCenterClick(View v) {
        LocalH5Provider.getInstance().openVipCenter(this, getString(R.string.vip_center), "?from=59");
    }

    @Override
    public void onLoadFailed(Throwable e) {
        // When the blur overlay is showing, a redraw is scheduled 300 ms later so the blur is
        // recomputed after an avatar settles. It is skipped when the view is unbound or hidden for
        // VIP users.
        if (blurView != null && blurView.getVisibility() == View.VISIBLE) {
            blurView.postInvalidateDelayed(300);
        }
    }

    @Override
    public void onProgress(int current, int total) {
        // Runs on every progress tick, so many delayed redraws can be queued while large avatars
        // load.
        if (blurView != null && blurView.getVisibility() == View.VISIBLE) {
            blurView.postInvalidateDelayed(300);
        }
    }

    @Override
    public void showMatchConfig(MatchConfig matchConfig) {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showMatchUsers(List<UserListBean.MatchUser> users) {
        // A null list leaves the screen untouched. An empty list only reveals the no-data view. A
        // non-empty list replaces the adapter data wholesale.
        if (users != null) {
            if (users.size() > 0) {
                this.matchUsers = users;
                adapter.setNewData(users);
            } else {
                noDataView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VipChange(VipChangeEvent vipChangeEvent) {
        // The reloaded info is delivered to showVipInfo.
        presenter.loadVipInfo();
    }

    @Override
    public void showVipInfo(VipManager.VipInfo vipInfo) {
        // Any VIP time above zero counts as active. Otherwise the overlay is shown only while the
        // no-data view is gone, so an empty history is not blurred.
        if (vipInfo != null && vipInfo.getVipTime() > 0) {
            vipActive = true;
            blurView.setVisibility(View.GONE);
            vipVisible.setVisibility(View.GONE);
        } else {
            if (noDataView.getVisibility() == View.GONE) {
                blurView.setVisibility(View.VISIBLE);
                vipVisible.setVisibility(View.VISIBLE);
            }
        }
    }

    @Nullable
    @Override
    protected VideoMatchCallPresenter createPresenter() {
        return new VideoMatchCallPresenter();
    }

    @Override
    public void showEmptyView() {
        noDataView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBindLocaleView(View view) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void startMatching() {

    }

    /**
     * Binds each MatchUser to one history row. It is an inner class so its click handlers can read
     * vipActive at click time.
     */
    private class Adapter extends BaseQuickAdapter<UserListBean.MatchUser, BaseViewHolder> {
        private VideoHistoryActivity activity;

        public Adapter(VideoHistoryActivity activity) {
            super(vchat.video.R.layout.item_match_history_layout);
            this.activity = activity;
        }

        @Override
        protected void convert(BaseViewHolder holder, UserListBean.MatchUser user) {
            UserAvatarView avatar = holder.getView(vchat.video.R.id.avatar);
            // Registers the activity as the listener so every avatar load drives the blur redraw
            // above.
            avatar.getmFaceImageView().setOnImageLoadedListener(activity);
            avatar.setUser(user);
            UserNameView name = holder.getView(vchat.video.R.id.name);
            name.setText(user.getNickname());
            // Any non-zero vip value selects the highlight name colour; zero selects the default
            // text colour.
            if (user.getVip() != 0) {
                name.setTextColor(ContextCompat.getColor(getBaseContext(), vchat.video.R.color.common_color_CA8A00));
            } else {
                name.setTextColor(ContextCompat.getColor(getBaseContext(), vchat.video.R.color.common_color_212121));
            }
            holder.setText(vchat.video.R.id.time, TimeUtil.formatDuration(user.getDuration()));
            // Listeners are reassigned on every bind because holders are recycled, and each lambda
            // captures that row's user. vipActive is checked when tapped, so becoming VIP takes
            // effect without rebinding.
            holder.itemView.setOnClickListener(v -> {
                if (vipActive) {
                    Postcard build = ARouter.getInstance().build("/contacts/detail");
                    build.withLong("user_id", user.getUserId());
                    build.navigation();
                }
            });
            holder.getView(vchat.video.R.id.to_chat).setOnClickListener(v -> {
                if (vipActive) {
                    // Logs the click with the user id, then opens a private conversation keyed by
                    // the user's Ry id.
                    HashMap trackParams = new HashMap<>();
                    trackParams.put("uid", user.getUserId());
                    Analytics.getInstance().trackClickWithParams("130", trackParams);
                    Postcard build = ARouter.getInstance().build("/message/conversation/detail");
                    build.withString("targetId", user.getRyId());
                    build.withInt("type", Values.CONVERSATION_PRIVATE);
                    build.navigation(VideoHistoryActivity.this);
                }
            });
        }
    }

}
