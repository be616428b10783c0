/*
 * Presents room gifts as swipeable pages of eight, with dot indicators, a balance, recharge
 * entries and a send button. Gifts come from RoomManager's cache when one exists; otherwise the
 * presenter fetches them while the refresh layout shows loading. The presenter answers through
 * showGifts, showEmptyGifts and setVipInfo. showGifts rebuilds the pager so that each child page
 * holds a slice of the list and writes taps into GiftManager's shared selected index, and the send
 * button reads that index back to pick the gift. The fragment listens for VipChangeEvent on the
 * main thread and reloads gift data when it arrives.
 */
package vchat.faceme.message.view.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.SPUtils;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.LogUtil;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.entity.GiftBean;
import vchat.common.entity.response.GiftToolsResponse;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.VipChangeEvent;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundFragment;
import vchat.common.voice.manager.RoomManager;
import vchat.common.widget.FragmentPagerAdapterCompat;
import vchat.faceme.message.R;
import vchat.faceme.message.contract.RoomGiftFragmentContract;
import vchat.faceme.message.presenter.RoomGiftsFragmentPresenter;
import vchat.faceme.message.utily.GiftManager;

/**
 * 礼物列表
 */

public class RoomGiftFragment extends ForegroundFragment<RoomGiftFragmentContract.Presenter>
        implements RoomGiftFragmentContract.View {

    /**
     * The list from the last showGifts call; GiftManager's selected index points into it.
     */
    ArrayList<GiftBean> gifts;
    ViewPager viewPager;
    TextView emptyHint;
    AppCompatTextView rechargeButton;
    AppCompatTextView costValue;
    AppCompatTextView sendButton;
    AppCompatImageView rechargeIcon;
    SmartTabLayout tabLayout;
    SmartRefreshLayout refreshLayout;
    FragmentPagerAdapterCompat pagerAdapter;
    /**
     * Holds the last non-null value passed to setVipInfo. While it is null, sending a VIP-only
     * gift opens the VIP center instead.
     */
    VipManager.VipInfo vipInfo;
    View topDivider;
    RelativeLayout bottomLayout;
    View bottomDivider;
    /**
     * Dot views keyed by page position and filled by createTabIndicator; each setupGiftPages
     * replaces the map with an empty one.
     */
    private SparseArray<View> tabIndicators;

    private void openShopH5(View v) {
        LocalH5Provider.getInstance().openRecharge(getActivity(), "", "?from=15");
    }

    private View createTabIndicator(ViewGroup container, int position, PagerAdapter adapter) {
        View tabIndicator = new View(getContext());
        // Each dot is a 6dp square with 4.5dp on both sides.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(getContext(), 6.0F), DensityUtil.dp2px(getContext(), 6.0F));
        layoutParams.leftMargin = DensityUtil.dp2px(getContext(), 4.5f);
        layoutParams.rightMargin = DensityUtil.dp2px(getContext(), 4.5f);
        tabIndicator.setLayoutParams(layoutParams);
        tabIndicators.put(position, tabIndicator);
        // The pager opens on page 0, so that dot starts out solid.
        if (position == 0) {
            tabIndicator.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.common_circle_white_bg));
        } else {
            tabIndicator.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.common_circle_white_light_bg));
        }
        return tabIndicator;
    }

    private void updateTabIndicator(int position) {
        int count = tabIndicators.size();
        // Looks up positions 0 to size-1; a position without a stored dot is skipped.
        for (int i = 0; i < count; i++) {
            View indicator = tabIndicators.get(i);
            if (indicator != null) {
                if (i == position) {
                    indicator.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.common_circle_white_bg));
                } else {
                    indicator.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.common_circle_white_light_bg));
                }
            }
        }
    }

    private void reloadGifts() {
        // Shows the empty hint while the reload runs; showGifts hides it again when gifts arrive.
        emptyHint.setVisibility(View.VISIBLE);
        presenter.refreshGifts();
        refreshLayout.autoRefresh();
    }

    private void setupGiftPages() {
        // Resets the selection to the first gift whenever the pages are rebuilt, so an index from
        // an older list does not carry over.
        GiftManager.getInstance().setSelectedIndex(0);
        FragmentPagerItems.Creator creator = FragmentPagerItems.with(getContext());
        // Ceiling division: 17 gifts give 2 + 1 = 3 pages, 16 give exactly 2, and 0 give 0.
        int count = gifts.size() / 8 + (gifts.size() % 8 > 0 ? 1 : 0);
        for (int i = 0; i < count; i++) {
            ArrayList<GiftBean> items = new ArrayList<>();
            int start = i * 8;
            int end = start + 8;
            // Clamps the last page: with 17 gifts, page 2 runs from 16 to 17.
            if (end > gifts.size()) {
                end = gifts.size();
            }
            // subList is a view backed by gifts, so the slice is copied into its own ArrayList
            // before it goes into the Bundle.
            items.addAll(gifts.subList(start, end));
            Bundle bundle = new Bundle();
            bundle.putInt("gift_page", i);
            bundle.putParcelableArrayList("gifts", items);
            creator.add("", RoomGiftChildPageFragment.class, bundle);
        }
        // Created before setViewPager so that createTabIndicator has a map to fill as the tabs are
        // built.
        tabIndicators = new SparseArray<>(count);
        pagerAdapter = new FragmentPagerAdapterCompat(getChildFragmentManager(), creator.create());
        tabLayout.setCustomTabView((container, position, adapter) -> createTabIndicator(container, position, adapter));
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the selected page's dot becomes solid; the others switch to the light
                // background.
                updateTabIndicator(position);
            }
        });
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
    }

    private void openRechargePage(View v) {
        LocalH5Provider.getInstance().openRecharge(getActivity(), "", "?from=11");
    }

    public void refreshChildPages() {
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            // getPage can return null for a page that has not been created yet; such pages are
            // skipped.
            Fragment giftPage = pagerAdapter.getPage(i);
            if (giftPage != null) {
                ((RoomGiftChildPageFragment) giftPage).refreshAdapter();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_roomgift;
    }

    @Override
    protected void initView(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        costValue = (AppCompatTextView) view.findViewById(R.id.cost_value);
        emptyHint = (TextView) view.findViewById(R.id.empty_hint);
        rechargeButton = (AppCompatTextView) view.findViewById(R.id.recharge);
        sendButton = (AppCompatTextView) view.findViewById(R.id.send);
        tabLayout = (SmartTabLayout) view.findViewById(R.id.viewpagertab);
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshlayout);
        topDivider = view.findViewById(R.id.line1);
        bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_layout);
        rechargeIcon = (AppCompatImageView) view.findViewById(R.id.iv_recharge);
        bottomDivider = view.findViewById(R.id.line2);
        topDivider.setVisibility(View.GONE);
        refreshLayout.setEnableRefresh(true);
        // Cached gifts are shown at once. Without a cache, a fetch starts and the refresh
        // animation runs until showGifts or showEmptyGifts closes it.
        GiftToolsResponse giftPack = RoomManager.getInstance().getCachedGifts();
        if (giftPack == null) {
            presenter.refreshGifts();
            refreshLayout.autoRefresh();
        } else {
            showGifts(giftPack.getList());
        }

        // A tap on the refresh area retries loading, which matters after an empty result.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadGifts();
            }
        });
        rechargeButton.setOnClickListener((View.OnClickListener) (v) -> openRechargePage(v));
        rechargeIcon.setOnClickListener(v -> openShopH5(v));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos;
                // A send needs a selection of 0 or more and a non-empty list. sendGift receives
                // the full list rather than the chosen gift, because the choice lives in
                // GiftManager.
                if ((pos = GiftManager.getInstance().getSelectedIndex()) >= 0 && gifts != null) {
                    if (gifts.size() > 0) {
                        GiftBean giftBean = gifts.get(pos);
                        if (giftBean != null) {
                            // isVip() is an int flag on the gift; 1 marks a gift that is only for
                            // VIPs.
                            if (giftBean.isVip() == 1) {
                                if (vipInfo != null && vipInfo.isVip()) {
                                    presenter.sendGift(RoomGiftFragment.this, 1, gifts);
                                } else {
                                    LocalH5Provider.getInstance().openVipCenter(getActivity(), "", "?from=17");
                                }
                            } else {
                                presenter.sendGift(RoomGiftFragment.this, 1, gifts);
                            }
                        }
                    }
                }
            }
        });
        // The guard prevents a second registration when initView runs again for a new view,
        // because EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The "is_first_pay" preference defaults to false, which shows the text recharge button
        // and hides the icon.
        setFirstPayVisible(SPUtils.getInstance().getBoolean("is_first_pay", false));
        // Both loads are requested on every view setup, even when cached gifts were already shown.
        presenter.loadGifts();
        presenter.loadRoomGifts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void VipChange(VipChangeEvent vipChangeEvent) {
        LogUtil.log("dev_", "vipChangeEvent");
        // A VIP change reloads gifts, so VIP-dependent data is fetched again.
        presenter.loadGifts();
    }

    @Override
    public void setVipInfo(VipManager.VipInfo vipInfo) {
        // A null value is ignored, which keeps the previous VIP info and balance text.
        if (vipInfo != null) {
            this.vipInfo = vipInfo;
            long balance = vipInfo.getBalance();
            costValue.setText(String.valueOf(balance));
        }
    }

    @Override
    public void showGifts(ArrayList<GiftBean> gifts) {
        this.gifts = gifts;
        if (gifts != null && gifts.size() > 0) {
            emptyHint.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            bottomDivider.setVisibility(View.VISIBLE);
            // Once gifts are present, pull-to-refresh is turned off and any running refresh
            // animation is closed.
            refreshLayout.setEnableRefresh(false);
            refreshLayout.closeHeaderOrFooter();
            setupGiftPages();
        } else {
            showEmptyGifts();
        }
    }

    @Override
    public void showEmptyGifts() {
        emptyHint.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE, so the bottom bar keeps its space and the layout does not
        // jump.
        bottomLayout.setVisibility(View.INVISIBLE);
        bottomDivider.setVisibility(View.INVISIBLE);
        refreshLayout.closeHeaderOrFooter();
    }

    @Override
    protected RoomGiftsFragmentPresenter createPresenter() {
        return new RoomGiftsFragmentPresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView.
        EventBus.getDefault().unregister(this);
    }

    public void setFirstPayVisible(boolean isFirstPay) {
        // Exactly one of the two recharge entries is visible at any time.
        rechargeIcon.setVisibility(isFirstPay ? View.VISIBLE : View.GONE);
        rechargeButton.setVisibility(isFirstPay ? View.GONE : View.VISIBLE);
    }
}
