/*
 * Base for list screens built on one coordinator layout, with a refreshable RecyclerView under a
 * toolbar app bar. initView binds the views and asks the subclass for a layout manager, an adapter
 * and an optional header and footer. It then routes pull-to-refresh and load-more to the abstract
 * onRefresh and onLoadMore and finishes with the subclass's setupExtra. On each change in the
 * list's height, the app bar children's scroll flags are recomputed, so the bar scrolls away only
 * when the list fills the space under it. Subclasses fill the list with setListData and call
 * finishRefreshAndLoad when a load ends.
 */
package vchat.common.base.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.innotech.deercommon.ui.FaceToolbar;
import com.kevin.core.utils.StatusBarUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;

import vchat.common.R;
import vchat.common.manager.LocalH5Provider;
import vchat.common.mvp.ForegroundFragment;
import vchat.common.mvp.ForegroundPresenter;

public abstract class BaseCoordinatorListFragment<P extends ForegroundPresenter, ADAPTER extends BaseQuickAdapter>
        extends ForegroundFragment<P> {
    /**
     * The view fields are bound in initView and stay null before it runs.
     */
    FrameLayout lottieLayout;
    RecyclerView recyclerView;
    RelativeLayout autoReplayShadow;
    SmartRefreshLayout refreshLayout;
    FaceToolbar toolbar;
    LinearLayout appBarLayout;
    CoordinatorLayout coordinatorLayout;
    ViewGroup emptyViewContainer;

    /**
     * Null when createAdapter returns null; setListData requires it to be set.
     */
    protected ADAPTER adapter;
    View rootView;

    @Override
    protected void initView(View view) {
        rootView = view;
        lottieLayout = (FrameLayout) view.findViewById(R.id.lottie_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        autoReplayShadow = (RelativeLayout) view.findViewById(R.id.set_auto_replay_shadow);
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshLayout);
        toolbar = (FaceToolbar) view.findViewById(R.id.face_toolbar);
        appBarLayout = (LinearLayout) view.findViewById(R.id.appbar_layout);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinator);
        emptyViewContainer = (ViewGroup) view.findViewById(R.id.custom_emptyview);
        // Runs before createAdapter, so a subclass override has the RecyclerView bound but no
        // adapter yet.
        initLayoutManager();
        adapter = createAdapter();
        // With a null adapter the list gets no adapter, but the refresh, layout and click
        // listeners are still attached.
        if (adapter != null) {
            View headerView = createHeaderView();
            if (headerView != null) {
                adapter.setHeaderView(headerView);
            }
            View footerView = createFooterView();
            if (footerView != null) {
                adapter.setFooterView(footerView);
            }
            // The header and footer are added before the adapter is attached to the list.
            recyclerView.setAdapter(adapter);
        }
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                BaseCoordinatorListFragment.this.onRefresh();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                BaseCoordinatorListFragment.this.onLoadMore();
            }
        });
        // Immersive screens are pushed down by the status bar height so that content is not drawn
        // under it.
        if (isStatusBarImmersive()) {
            applyStatusBarPadding();
        }
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change in the bottom edge triggers a recompute. For example, with a 2000
                // px coordinator and a 300 px app bar, a list 1700 px or taller turns scrolling
                // on, while a 1200 px list clears the flags so the bar stays fixed.
                if (bottom != oldBottom) {
                    updateAppBarScrollFlags(recyclerView.getHeight() >= coordinatorLayout.getHeight() - appBarLayout.getHeight());
                }
            }
        });
        // A tap on the shadow view opens the host center page with the fixed "?action=4" query.
        autoReplayShadow.setOnClickListener(this::openHostCenter);
        // Called last, so the subclass sees every bound view and the adapter.
        setupExtra();
    }

    private void openHostCenter(View v) {
        LocalH5Provider.getInstance().openHostCenter(
                context,
                getString(R.string.host_center),
                "?action=4"
        );
    }

    public abstract boolean isStatusBarImmersive();

    public abstract void setupExtra();

    protected void initLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    public abstract ADAPTER createAdapter();

    protected View createHeaderView() {
        return null;
    }

    protected View createFooterView() {
        return null;
    }

    protected void setShadowVisible(boolean visible) {
        autoReplayShadow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected void setOnItemClickListener(BaseQuickAdapter.OnItemClickListener onItemClickListener) {
        if (adapter != null) {
            adapter.setOnItemClickListener(onItemClickListener);
        }
    }

    protected void setOnItemLongClickListener(BaseQuickAdapter.OnItemLongClickListener onItemLongClickListener) {
        if (adapter != null) {
            adapter.setOnItemLongClickListener(onItemLongClickListener);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.common_fragment_coordinatorlist;
    }

    private void applyStatusBarPadding() {
        // Replaces all existing padding; only the top padding is set, to the status bar height.
        int statusBarHeight = StatusBarUtil.getStatusBarHeight(getContext());
        rootView.setPadding(0, statusBarHeight, 0, 0);
    }

    /**
     * Children whose flags already match are skipped, so setLayoutParams and the relayout it
     * causes run only when the state changes. When scrolling is on, a child that lacks the scroll
     * bit gets exactly SCROLL_FLAG_SCROLL, and any other flags on it are replaced. When it is off,
     * every flag is cleared. Each child must carry AppBarLayout.LayoutParams, or the cast throws.
     */
    private void updateAppBarScrollFlags(boolean scrollable) {
        int childCount = appBarLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = appBarLayout.getChildAt(i);
            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) child.getLayoutParams();
            if (scrollable) {
                if ((lp.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL) == 0) {
                    lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    child.setLayoutParams(lp);
                }
            } else {
                if (lp.getScrollFlags() != 0) {
                    lp.setScrollFlags(0);
                    child.setLayoutParams(lp);
                }
            }
        }
    }

    protected void setRecyclerBackground(int res) {
        recyclerView.setBackground(ContextCompat.getDrawable(context, res));
    }

    protected void setListData(ArrayList<? extends Object> recommendUsers) {
        // Makes the list visible and replaces the adapter's whole data set.
        recyclerView.setVisibility(View.VISIBLE);
        adapter.setNewData(recommendUsers);
    }

    protected void setToolbarTitleRes(int titleRes) {
        toolbar.setTitleText(getString(titleRes));
    }

    protected void setToolbarTitle(int title) {
        // Despite its name, this sets the title colour from the given value.
        toolbar.setTitleColor(title);
    }

    protected void setToolbarBackgroundColor(int color) {
        toolbar.setBackgroundColor(ContextCompat.getColor(context, color));
    }

    protected void setRefreshEnabled(boolean enabled) {
        refreshLayout.setEnableRefresh(enabled);
    }

    public abstract void onRefresh();

    public void finishRefreshAndLoad() {
        // Closes any open header or footer and then ends load-more, so both kinds of load stop
        // with one call.
        refreshLayout.closeHeaderOrFooter();
        refreshLayout.finishLoadMore();
    }

    public abstract void onLoadMore();

    protected void setLoadMoreEnabled(boolean enabled) {
        refreshLayout.setEnableLoadMore(enabled);
    }

    protected ViewGroup getEmptyViewContainer() {
        return emptyViewContainer;
    }
}
