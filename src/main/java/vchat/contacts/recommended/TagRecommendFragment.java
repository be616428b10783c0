/*
 * Shows a pull-to-refresh, paged list of recommended users for the category passed in the fragment
 * arguments, and sends analytics reports about the users whose rows have been bound, in batches.
 * initView wires the refresh layout, adapter, click handlers and empty view, then starts the first
 * load with autoRefresh. Refresh and load-more both go to the presenter's selectTag, which answers
 * through showUsers on success or finishRefresh on failure. The loading flag is set after each
 * request and cleared in those two callbacks, so the fragment never sends a second request while
 * one is pending. The adapter calls onUserReport as rows bind; new users are gathered in
 * pendingReportUsers and sent at 50 or when the fragment becomes hidden.
 */
package vchat.contacts.recommended;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.innotech.deercommon.ui.EmptyView;
import com.kevin.core.utils.GsonUtil;
import com.kevin.core.utils.LogUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import vchat.common.analytics.Analytics;
import vchat.common.constant.Values;
import vchat.common.entity.RecommendCategory;
import vchat.common.entity.RecommendUser;
import vchat.common.mvp.ForegroundFragment;
import vchat.contacts.R;
import vchat.contacts.recommended.adapter.TagRecommendedAdapter;
import vchat.contacts.recommended.contract.TagRecommendedContract;

public class TagRecommendFragment extends ForegroundFragment<TagRecommendedContract.Presenter> implements TagRecommendedContract.View, TagRecommendedAdapter.ITagUserReport {
    SmartRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    TagRecommendedAdapter adapter;
    RecommendCategory category;
    /**
     * Users bound since the last flush; they are sent together as one JSON event and then cleared.
     */
    Set<RecommendUser> pendingReportUsers;
    /**
     * Every user ever queued by this instance; it is never cleared, only replaced in initView, so
     * each user is reported at most once.
     */
    Set<RecommendUser> reportedUsers;
    EmptyView emptyView;
    /**
     * True between sending a selectTag request and receiving showUsers or finishRefresh; while
     * true, refreshData and loadMore return without doing anything.
     */
    boolean loading = false;

    /**
     * Item click: routes to the detail page by user id, then tracks the click as the tag plus "_1"
     * (tag "new" gives "new_1"), with the tag and user id as params.
     */
    private void openUserDetail(BaseQuickAdapter adapter, View view, int position) {
        RecommendUser user = (RecommendUser) adapter.getData().get(position);
        if (user != null) {
            Postcard postcard = ARouter.getInstance().build("/contacts/detail");
            postcard.withLong("user_id", user.getUserId());
            postcard.navigation(getActivity());
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("page", category.getTag());
            paramMap.put("user", String.valueOf(user.getUserId()));
            Analytics.getInstance().trackClickWithParams(category.getTag() + "_1", paramMap);
        }
    }

    /**
     * Child click (chat icon or bottom layout): opens a private conversation keyed by the user's
     * ry id, tracked as the tag plus "_2".
     */
    private void openConversation(BaseQuickAdapter adapter, View view, int position) {
        RecommendUser user = (RecommendUser) adapter.getData().get(position);
        if (user != null) {
            Postcard postcard = ARouter.getInstance().build("/message/conversation/detail");
            postcard.withString("targetId", user.getRyId());
            postcard.withInt("type", Values.CONVERSATION_PRIVATE);
            postcard.navigation(getActivity());
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("page", category.getTag());
            paramMap.put("user", String.valueOf(user.getUserId()));
            Analytics.getInstance().trackClickWithParams(category.getTag() + "_2", paramMap);
        }
    }

    /**
     * Advances to the next page only when the list already has rows; an empty list falls back to a
     * full refresh, so the presenter restarts at page 1.
     */
    private void loadMore() {
        emptyView.setVisibility(View.GONE);
        if (loading) {
            return;
        }
        if (adapter.getData() != null && adapter.getData().size() > 0) {
            presenter.selectTag(false, category);
            loading = true;
        } else {
            refreshData();
        }
    }

    private void refreshData() {
        emptyView.setVisibility(View.GONE);
        if (loading) {
            return;
        }
        presenter.selectTag(true, category);
        loading = true;
    }

    /**
     * Serializes the whole pending set under "users" in one analytics event; a null or empty set
     * sends nothing, and callers clear the set afterwards.
     */
    private void reportUsers() {
        if (pendingReportUsers != null && pendingReportUsers.size() > 0) {
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("users", GsonUtil.toJson(pendingReportUsers));
            Analytics.getInstance().trackEvent("27", "report", paramMap);
        }
    }

    private void onRefresh(RefreshLayout layout) {
        refreshData();
    }

    private void onLoadMore(RefreshLayout layout) {
        loadMore();
    }

    @Override
    public void showUsers(boolean isRefresh, ArrayList<RecommendUser> users) {
        loading = false;
        refreshLayout.closeHeaderOrFooter();
        refreshLayout.finishLoadMore();
        if (isRefresh) {
            if (users != null) {
                adapter.setNewData(users);
            }
        } else {
            if (users != null) {
                // With no list in the adapter yet, setNewData installs the page instead of
                // appending to it.
                if (adapter.getData() != null) {
                    adapter.addData(users);
                } else {
                    adapter.setNewData(users);
                }
            }
        }
        updateEmptyView();
    }

    /**
     * Child clicks come from the views that convert registers with addOnClickListener: user_chat
     * and, when the layout has it, bottom_layout.
     */
    protected void initItemClickListener() {
        adapter.setOnItemChildClickListener((adapter, view, position) -> {
            openConversation(adapter, view, position);
        });
    }

    protected void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tagrecommended;
    }

    @Override
    public void finishRefresh() {
        loading = false;
        refreshLayout.closeHeaderOrFooter();
        refreshLayout.finishLoadMore();
        updateEmptyView();
    }

    @Override
    protected void initView(View view) {
        Bundle argument = getArguments();
        if (argument != null) {
            category = argument.getParcelable("recommended_category");
        }
        if (category != null) {
            LogUtil.d("sample_recommended", "category:" + category.getTag());
        }
        this.refreshLayout = view.findViewById(R.id.refreshlayout);
        recyclerView = view.findViewById(R.id.recommend_rv);
        adapter = createAdapter();
        // Both sets must exist before any row binds, because convert calls onUserReport, which
        // adds users to them.
        pendingReportUsers = new HashSet<>();
        reportedUsers = new HashSet<>();
        adapter.setReportListener(this);
        initRecyclerView();
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(layout -> onRefresh(layout));
        refreshLayout.setOnLoadMoreListener(layout -> onLoadMore(layout));
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadMore(true);
        adapter.setOnItemClickListener((adapter, view2, position) -> {
            openUserDetail(adapter, view2, position);
        });
        initItemClickListener();
        // Built before autoRefresh below, since refreshData and loadMore call setVisibility on it.
        emptyView = new EmptyView(getActivity());
        emptyView.setImageResource(R.mipmap.list_empty);
        emptyView.setHintText(getString(R.string.no_people_found));
        emptyView.setGravity(Gravity.CENTER);
        adapter.setEmptyView(emptyView);
        // Hidden until the first answer, when updateEmptyView decides whether it shows.
        emptyView.setVisibility(View.GONE);
        // Fires the refresh listener, so the first load goes through refreshData and asks for page
        // 1.
        refreshLayout.autoRefresh();
    }

    @Override
    public void onUserReport(RecommendUser user) {
        if (isVisible()) {
            LogUtil.i("sample_tag", category.getTag() + " add user");
            if (!reportedUsers.contains(user)) {
                pendingReportUsers.add(user);
                reportedUsers.add(user);
                if (pendingReportUsers.size() >= 50) {
                    LogUtil.d("sample_tag", category.getTag() + " report");
                    reportUsers();
                    pendingReportUsers.clear();
                }
            } else {
                LogUtil.d("sample_tag", "这用户已经上报过了");
            }
        }
    }

    protected int getItemLayoutId() {
        return R.layout.item_tagrecommenduser;
    }

    protected void updateEmptyView() {
        if (adapter.getData() != null && adapter.getData().size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected TagRecommendedContract.Presenter createPresenter() {
        return new TagRecommendedPresenter();
    }

    protected TagRecommendedAdapter createAdapter() {
        return new TagRecommendedAdapter(getItemLayoutId());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (pendingReportUsers != null) {
                LogUtil.i("sample_tag", category.getTag() + " invisible");
                reportUsers();
                pendingReportUsers.clear();
            }
        }
    }
}
