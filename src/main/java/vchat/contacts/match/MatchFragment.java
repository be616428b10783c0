/*
 * Shows recommended users as a swipeable ViewPager2 deck. The deck is followed by a countdown
 * page, and a LureInfo page may be spliced in. The presenter pushes data through the
 * MatchContract.View callbacks, and showMatchData or showMoreMatchData rebuild the adapter list.
 * Per-page actions arrive through MatchAdapter.IMatchUser. Page-change callbacks keep the shared
 * MatchManager singleton in step: current position, scrolling flag, visibility and paused
 * position. They also switch the rank and diamond overlays. Visibility combines the user-visible
 * hint with isStopped, which is kept current by onStart, onStop and setUserVisibleHint. EventBus
 * registration happens at the end of initView and is undone in onDestroyView.
 */
package vchat.contacts.match;

import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.innotech.deercommon.ui.EmptyView;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.LogUtil;
import com.kevin.core.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.analytics.Analytics;
import vchat.common.call.CallPresenter;
import vchat.common.constant.Values;
import vchat.common.entity.LureInfo;
import vchat.common.entity.MatchCountDown;
import vchat.common.entity.ProductInfo;
import vchat.common.entity.RecommendUser;
import vchat.common.entity.response.MatchData;
import vchat.common.event.RecommendEvent;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.MatchManager;
import vchat.common.manager.VipChangeEvent;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundFragment;
import vchat.common.provider.contacts.BeFriendPresenter;
import vchat.common.widget.ErrorView;
import vchat.common.widget.FaceToast;
import vchat.contacts.R;
import vchat.contacts.match.contract.MatchContract;
import vchat.contacts.widget.RankView;

public class MatchFragment extends ForegroundFragment<MatchContract.Presenter>
        implements MatchContract.View, MatchAdapter.IMatchUser {

    ViewPager2 viewPager;
    MatchAdapter matchAdapter;
    RankView rankView;
    MatchLastView matchLastView;
    /**
     * Set when a scroll reaches SETTLING and cleared on DRAGGING and after every IDLE. So only a
     * swipe that settles can trigger the last-page refresh.
     */
    boolean needsRefresh = false;
    /**
     * Starts true, so MatchManager is told the deck is invisible until onStart clears it.
     */
    boolean isStopped = true;
    /**
     * Latest data from showMatchData or showMoreMatchData. It stays null until the first delivery,
     * so every reader checks it for null.
     */
    MatchData matchData;
    /**
     * Only used to remove refreshTask. The other posts in this class create their own main-thread
     * Handler.
     */
    Handler handler = new Handler();
    ErrorView errorView;
    EmptyView emptyView;

    AppCompatTextView remainingDiamondView;

    /**
     * Called after new data, after a skip, and when a user page whose tag needs no action is
     * selected. Whatever the rank condition, it ends with the diamond balance shown.
     */
    private void refreshRankState() {
        // 有排名
        if (matchData != null && matchData.hasRank() && !TextUtils.isEmpty(matchData.getRankUrl())) {
            rankView.setVisibility(View.GONE);
        } else {
            rankView.setVisibility(View.GONE);
        }

        remainingDiamondView.setVisibility(View.VISIBLE);
    }

    /**
     * Empties the adapter's list in place without notifying it. Callers either notify right after
     * or replace the list with setData.
     */
    private void clearAdapterData() {
        if (matchAdapter != null && matchAdapter.getData() != null) {
            matchAdapter.getData().clear();
        }
    }

    /**
     * Also stores the view in matchLastView. initView ignores the return value and passes that
     * field to the MatchAdapter constructor, so this must run before the adapter is built. Its
     * callback only reloads if the pager still sits on the final item.
     */
    private MatchLastView createLastView(View parentView) {
        matchLastView = new MatchLastView(parentView.getContext(), null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        matchLastView.setLayoutParams(layoutParams);
        matchLastView.setCallBack(() -> refreshIfLastPage());
        return matchLastView;
    }

    /**
     * Example: with 5 items, current item 4 is the last page. An empty list always gives false.
     */
    private boolean isLastPage() {
        return matchAdapter != null && matchAdapter.getData() != null &&
                matchAdapter.getData().size() > 0 &&
                viewPager.getCurrentItem() == matchAdapter.getData().size() - 1;
    }

    /**
     * True only when the page under the pager's current item is a LureInfo entry.
     */
    private boolean isCurrentLure() {
        return matchAdapter != null && matchAdapter.getData() != null && matchAdapter.getData().size() > 0 && viewPager != null && matchAdapter.getData().get(viewPager.getCurrentItem()) instanceof LureInfo;
    }

    /**
     * With an empty list, size-1 is -1 and never matches a current item, so it only logs.
     */
    private void refreshIfLastPage() {
        if (matchAdapter != null && matchAdapter.getData() != null &&
                viewPager.getCurrentItem() == matchAdapter.getData().size() - 1) {
            reloadData();
        } else {
            LogUtil.info("alice_match", "暂时不刷新");
        }
    }

    /**
     * Opens the recharge web page with a fixed source query.
     */
    private void onDiamondsClick(View v) {
        LocalH5Provider.getInstance().openRecharge(context, "Diamonds", "?from=41");
    }

    /**
     * Retry asks the presenter to match with auto-match true, whereas the initial load and
     * reloadData pass false.
     */
    private void onRetryClick(View v) {
        ((MatchContract.Presenter) presenter).setAutoMatch(true);
    }

    /**
     * Reads the page being left from MatchManager. This must happen before onPageSelected
     * overwrites that position. Nothing is reported when the old page was the final list item or
     * equals the new one. Example: with 6 items, moving from 2 to 3 gives last=2, which is neither
     * 5 nor 3, so item 2 is checked.
     */
    private void ignorePreviousUser(int pos) {
        if (matchAdapter != null && matchAdapter.getData() != null && matchAdapter.getData().size() > 0) {
            int last = MatchManager.getInstance().getCurrentPosition();
            if (last != matchAdapter.getData().size() - 1 && pos != last) {
                Object item = matchAdapter.getData().get(last);
                if (item instanceof RecommendUser) {
                    RecommendUser lastUser = (RecommendUser) item;
                    // Only a played, not yet ignored user with a tag is reported
                    if (lastUser.isVideoPlayed() && !lastUser.isTagIgnore()) {
                        if (lastUser.getTag() != null) {
                            LogUtil.debug("alice_match", "ignore pos:" + pos);
                            ((MatchContract.Presenter) presenter).likeUser(lastUser);
                            // Marking the user ignored stops a later swipe away from reporting
                            // them again.
                            lastUser.setTagIgnore(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebinds the current page and refreshes the adapter on the next main loop pass.
     */
    private void restoreAdapterLater() {
        // Posting defers the rebind until the current scroll callback has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                bindCurrentPage();
                matchAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Cancels the pending product task and records the current item in MatchManager. Called on
     * drag start, onStop and when the fragment is hidden.
     */
    private void pauseRefresh() {
        cancelRefreshTask();
        if (viewPager != null && matchAdapter != null) {
            MatchManager.getInstance().pauseAt(viewPager.getCurrentItem());
        }
    }

    /**
     * Resets MatchManager before asking the presenter for fresh data, the same call initView uses
     * for the first load.
     */
    private void reloadData() {
        LogUtil.info("alice_match", "时间到了，重新取数据");
        MatchManager.getInstance().reset();
        ((MatchContract.Presenter) presenter).setAutoMatch(false);
    }

    private void cancelRefreshTask() {
        if (handler != null && refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    private void trackUserView(int userIndex) {
        if (matchAdapter != null && matchAdapter.getData() != null && matchAdapter.getData().size() > 0) {
            // The cast is unchecked. onPageSelected only calls this after confirming the item is a
            // RecommendUser.
            RecommendUser user = (RecommendUser) matchAdapter.getData().get(userIndex);
            if (user != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put("uid", String.valueOf(user.getUserId()));
                // The user id is sent as a string parameter.
                Analytics.getInstance().trackShowWithParams("207", params);
            }
        }
    }

    private void bindCurrentPage() {
        if (viewPager != null && matchAdapter != null) {
            // Callers follow this with notifyDataSetChanged so the bound pages pick up the playing
            // position.
            matchAdapter.setPlayingPosition(viewPager.getCurrentItem());
        }
    }

    /**
     * The match is only visible while the fragment is shown to the user and not stopped.
     */
    private void updateVisibleState() {
        // onStart and onStop write isStopped before calling this, so that order decides what
        // MatchManager sees.
        if (this.getUserVisibleHint() && !isStopped) {
            MatchManager.getInstance().setVisible(true);
        } else {
            MatchManager.getInstance().setVisible(false);
        }
    }

    /**
     * Asks the presenter for the call product dialog. cancelRefreshTask removes it on page change,
     * drag start, stop and destroy.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.debug("alice_match", "去取productinfo");
            ((MatchContract.Presenter) presenter).showCallProductDialog();
        }
    };

    @Override
    public void showNoMoreUsers() {
        // The list is cleared and notified so no stale user pages stay behind the empty view.
        clearAdapterData();
        matchAdapter.notifyDataSetChanged();
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        TextView hintTv = emptyView.getHintText();
        hintTv.setVisibility(View.VISIBLE);
        hintTv.setText(getString(R.string.loading_failed));
        hintTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Opaque gray in ARGB, shared by the hint text and the button text.
        hintTv.setTextColor(0xFF999999);

        TextView hintButton = emptyView.getHintButton();
        hintButton.setTextColor(0xFF999999);
        hintButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        hintButton.setBackgroundResource(R.drawable.match_empty_view_btn_bg);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hintButton.getLayoutParams();
        // 44 dp converted to pixels for the current display density.
        layoutParams.topMargin = DensityUtil.dp2px(getContext(), 44);
        hintButton.setLayoutParams(layoutParams);
        emptyView.setButton(getString(R.string.click_retry), this::onRetryClick);
    }

    @Override
    public void onLikeUser(RecommendUser user, int pos) {
        LogUtil.debug("alice_match", "onVideoPlayed pos:" + pos);
        // Overlays are hidden only when the callback's position is the current page, so callbacks
        // from neighbouring pages are ignored.
        if (MatchManager.getInstance().getCurrentPosition() == pos) {
            rankView.setVisibility(View.GONE);
            remainingDiamondView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFollowUser(RecommendUser user, int pos) {
        // The toast shows on every tap. The analytics, the liked flag and skipUser happen only on
        // the first tap, because the flag is set here.
        FaceToast.show(getActivity(), getString(R.string.like_sent), 2000L);
        if (!user.isLiked()) {
            HashMap params = new HashMap<>();
            params.put("uid", user.getUserId());
            Analytics.getInstance().trackClickWithParams("212", params);
            user.setLiked(true);
            ((MatchContract.Presenter) presenter).skipUser(user);
        }
    }

    public void addCountDownItem(List<Object> list) {
        // Appended after all users, so before any lure insertion the countdown is the final entry.
        list.add(new MatchCountDown());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_match;
    }

    @Override
    protected MatchPresenter createPresenter() {
        return new MatchPresenter();
    }

    @Override
    protected void initView(View view) {
        viewPager = view.findViewById(R.id.match_viewpager);
        rankView = view.findViewById(R.id.rank_view);
        errorView = view.findViewById(R.id.neterror_view);
        emptyView = view.findViewById(R.id.empty_view);
        remainingDiamondView = view.findViewById(R.id.remaining_diamond);

        ((MatchContract.Presenter) presenter).setAutoMatch(false);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rankView.getLayoutParams();
        // Places the rank view 16 dp below the status bar.
        layoutParams.topMargin = DensityUtil.dp2px(getContext(), 16) + StatusBarUtil.getStatusBarHeight(getContext());
        rankView.setLayoutParams(layoutParams);

        createLastView(view);
        matchAdapter = new MatchAdapter(matchLastView);
        matchAdapter.setListener(this);
        viewPager.setAdapter(matchAdapter);
        // Keeps one page bound on each side of the visible one.
        viewPager.setOffscreenPageLimit(1);

        rankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (matchData != null && matchData.hasRank() && !TextUtils.isEmpty(matchData.getRankUrl())) {
                    LocalH5Provider.getInstance().openUrl(getContext(), matchData.getRankUrl(), "");
                }
            }
        });


        remainingDiamondView.setOnClickListener(this::onDiamondsClick);
        ((MatchContract.Presenter) presenter).startMatching();
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                LogUtil.debug("alice_match", "onPageScrollStateChanged state:" + state);
                // A drag marks MatchManager as scrolling, updates visibility, pauses and clears
                // needsRefresh. A drag released without settling therefore never refreshes.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    // 滑动时为1
                    MatchManager.getInstance().setScrolling(true);
                    updateVisibleState();
                    pauseRefresh();
                    needsRefresh = false;
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // 空闲时为0
                    MatchManager.getInstance().setScrolling(false);
                    // Idle handling picks one case: the last page after a settle, a lure page, or
                    // any other page while visible and started.
                    if (isLastPage()) {
                        if (needsRefresh) {
                            // 最后一页 时间到了，就更新
                            if (matchData != null && (matchData.getNextTime() - matchData.getCurTime()) <= 0) {
                                reloadData();
                            }
                            // Deferred so MatchManager refreshes and the adapter rebinds after the
                            // scroll state change finishes.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    MatchManager.getInstance().refresh(matchData);
                                    bindCurrentPage();
                                    matchAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else if (isCurrentLure()) {
                        restoreAdapterLater();
                    } else if (getUserVisibleHint() && !isStopped) {
                        LogUtil.debug("alice_match", "恢复第" + viewPager.getCurrentItem() + "条");
                        restoreAdapterLater();
                    }
                    needsRefresh = false;
                } else if (state == ViewPager2.SCROLL_STATE_SETTLING) {
                    // Settling means the swipe will land on a page, which arms the last-page
                    // refresh for the following IDLE.
                    needsRefresh = true;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // showMatchData sets MatchManager to 0 before setCurrentItem(0), so that selection
                // matches lastPos and skips the work below.
                int lastPos = MatchManager.getInstance().getCurrentPosition();
                LogUtil.debug("alice_match", "onPageSelected current pos:" + position + " last pos:" + lastPos);
                if (lastPos != position) {
                    ((MatchContract.Presenter) presenter).nextUser();

                    cancelRefreshTask();

                    // Must run before setCurrentPosition because it reads the old position from
                    // MatchManager.
                    ignorePreviousUser(position);

                    MatchManager.getInstance().setCurrentPosition(position);
                    if (matchAdapter.getData() != null && matchAdapter.getData().size() > 0) {
                        matchAdapter.getItemCount();
                        Object item = matchAdapter.getData().get(position);
                        if (item instanceof RecommendUser) {
                            trackUserView(position);
                            RecommendUser curUser = (RecommendUser) item;
                            // A user whose tag is still pending gets the rank view hidden.
                            // Otherwise the shared rank and balance state is reapplied.
                            if (curUser.isTagIgnore() || !curUser.isVideoPlayed() || curUser.getTag() == null) {
                                refreshRankState();
                            } else {
                                rankView.setVisibility(View.GONE);
                            }
                            remainingDiamondView.setVisibility(View.VISIBLE);
                        } else if (item instanceof MatchCountDown) {
                            rankView.setVisibility(View.GONE);
                            remainingDiamondView.setVisibility(View.GONE);
                            // The show event is tracked only when users precede the countdown, not
                            // when the countdown is the lone entry.
                            if (matchAdapter.getData().size() > 1) {
                                Analytics.getInstance().trackShow("210");
                            }
                        } else if (item instanceof LureInfo) {
                            Analytics.getInstance().trackShow("213");
                            remainingDiamondView.setVisibility(View.GONE);
                            rankView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        });
        EventBus.getDefault().register(this);
        ((MatchContract.Presenter) presenter).stopMatching();
    }

    @Override
    public void showLoadingState() {
        clearAdapterData();
        matchAdapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.getBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClick(v);
            }
        });
    }

    @Override
    public void showProductDialog(RecommendUser user, int pos, ProductInfo productInfo) {
        // Only a product callback for the page now on screen records the show event.
        if (pos == MatchManager.getInstance().getCurrentPosition()) {
            LogUtil.debug("alice_match", "弹窗");
            Analytics.getInstance().trackShow("214");
        }
    }

    @Override
    public void showMatchData(MatchData matchData) {
        this.matchData = matchData;
        LogUtil.debug("alice_match", "user count:" + matchData.getUsers().size());
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        if (matchData != null && matchData.getRankUsers() != null) {
            rankView.setUser(matchData.getRankUsers());
        }

        if (matchData != null && matchData.getUsers() != null) {
            clearAdapterData();

            refreshRankState();

            matchLastView.setData(matchData);
            if (matchAdapter != null && matchAdapter.lureView != null) {
                matchAdapter.lureView.refresh();
            }

            List<Object> list = new ArrayList<>(matchData.getUsers());
            addCountDownItem(list);
            if (matchData.hasCoverUser() && ((MatchContract.Presenter) presenter).getLureInfo() != null) {
                // Cover position is 1-based. With 3 users plus the countdown, position 2 gives
                // index 1: user, lure, user, user, countdown. Position 6 gives 5, which exceeds 4,
                // so the lure is appended.
                if (matchData.getCoverUserPosition() - 1 > list.size()) {
                    list.add(((MatchContract.Presenter) presenter).getLureInfo());
                } else {
                    list.add(matchData.getCoverUserPosition() - 1, ((MatchContract.Presenter) presenter).getLureInfo());
                }
            }
            matchAdapter.setData(list);
            // 设置current为0
            MatchManager.getInstance().setCurrentPosition(0);
            viewPager.setCurrentItem(0);

            EventBus.getDefault().post(new RecommendEvent(matchData.getUsers().size() + ""));
        }
    }

    @Override
    public void onChatUser(RecommendUser user, int pos) {
        // Opens the private conversation with flags asking for an automatic video call, plus a
        // fixed call-source value.
        Postcard postcard = ARouter.getInstance().build("/message/conversation/detail")
                .withString("targetId", user.getRyId())
                .withInt("type", Values.CONVERSATION_PRIVATE)
                .withBoolean("need_auto_callvideo", true)
                .withString("call_from", "2");
        postcard.navigation(context);
    }

    @Override
    protected void onCreateExtendPresenters() {
        // Both extra presenters are registered before the base class runs its own setup.
        registerExtendPresenter(new CallPresenter());
        registerExtendPresenter(new BeFriendPresenter<>());
        super.onCreateExtendPresenters();
    }

    @Override
    public void showVipInfo(VipManager.VipInfo vipInfo) {
        LogUtil.debug("alice_match", "getvipinfo");
        // Any non-null vipInfo sets the lure view's VIP status to 1.
        if (vipInfo != null && matchAdapter != null) {
            LogUtil.debug("alice_match", "vipInfo isvip true");
            if (matchAdapter.lureView != null) {
                matchAdapter.lureView.setVipStatus(1);
            }
            // The pending animation flag is consumed once. It is cleared, then the current item is
            // cast to RecommendUser and redrawn with its animation flag set.
            if (MatchManager.getInstance().isPendingAnimation()) {
                MatchManager.getInstance().setPendingAnimation(false);
                ((RecommendUser) matchAdapter.getData().get(MatchManager.getInstance().getCurrentPosition())).setShowAnimation(true);
                matchAdapter.notifyItemChanged(MatchManager.getInstance().getCurrentPosition());
            }
        }
        // A null vipInfo or a balance of zero or less shows "0".
        if (vipInfo != null && vipInfo.getBalance() > 0) {
            remainingDiamondView.setText(String.valueOf(vipInfo.getBalance()));
        } else {
            remainingDiamondView.setText("0");
        }
    }

    @Override
    public void showMoreMatchData(MatchData matchData) {
        this.matchData = matchData;
        errorView.setVisibility(View.GONE);
        rankView.setVisibility(View.GONE);
        remainingDiamondView.setVisibility(View.GONE);

        if (matchData != null && matchData.getUsers() != null) {
            clearAdapterData();
            matchLastView.setData(matchData);
            List<Object> list = new ArrayList<>(matchData.getUsers());
            addCountDownItem(list);
            if (matchData.hasCoverUser() && ((MatchContract.Presenter) presenter).getLureInfo() != null) {
                if (matchData.getCoverUserPosition() - 1 > list.size()) {
                    list.add(((MatchContract.Presenter) presenter).getLureInfo());
                } else {
                    list.add(matchData.getCoverUserPosition() - 1, ((MatchContract.Presenter) presenter).getLureInfo());
                }
            }

            matchAdapter.setData(list);
            viewPager.setCurrentItem(list.size() - 1);
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the last view, lure view and rank view, cancels the task and clears
        // MatchManager. Unregistering here balances the registration in initView.
        super.onDestroyView();
        LogUtil.debug("alice_match", "onDestroyView");
        if (matchLastView != null) {
            matchLastView.destroy();
        }
        if (matchAdapter != null && matchAdapter.lureView != null) {
            matchAdapter.lureView.release();
        }
        if (rankView != null) {
            rankView.recycle();
        }
        cancelRefreshTask();
        MatchManager.getInstance().clear();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.debug("alice_match", "onStart");
        // Cleared before updateVisibleState so MatchManager sees the deck as visible when the hint
        // allows.
        isStopped = false;
        updateVisibleState();

        if (matchAdapter != null && viewPager != null) {
            bindCurrentPage();
            matchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.debug("alice_match", "onStop");
        // Set before updateVisibleState so MatchManager is marked invisible, then pending work is
        // paused.
        isStopped = true;
        updateVisibleState();
        pauseRefresh();
        if (presenter != null) {
            ((MatchContract.Presenter) presenter).pause();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This can arrive before initView, which is why the adapter, pager and presenter are each
        // null-checked.
        super.setUserVisibleHint(isVisibleToUser);
        LogUtil.debug("alice_match", "setUserVisibleHint isVisibleToUser:" + isVisibleToUser);
        updateVisibleState();

        if (this.getUserVisibleHint() && !isStopped) {
            if (matchAdapter != null && viewPager != null) {
                bindCurrentPage();
                matchAdapter.notifyDataSetChanged();
            }
        } else {
            pauseRefresh();
            if (presenter != null) {
                ((MatchContract.Presenter) presenter).pause();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void vipChange(VipChangeEvent event) {
        LogUtil.debug("bob_vipchange", "充值成功");
        if (matchAdapter != null) {
            ((MatchContract.Presenter) presenter).stopMatching();
        }
    }

    @Override
    public void onSkipUser(RecommendUser user, int pos) {
        LogUtil.debug("alice_match", "ignore pos:" + pos);
        // Marked ignored before refreshRankState and likeUser, as ignorePreviousUser does for
        // users swiped past.
        user.setTagIgnore(true);
        refreshRankState();
        ((MatchContract.Presenter) presenter).likeUser(user);
    }

}
