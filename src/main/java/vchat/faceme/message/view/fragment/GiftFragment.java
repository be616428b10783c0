/*
 * Runs the gift panel. It loads the gift list and splits it into pages of eight, shown by
 * GiftChildPageFragment children behind a row of dot indicators. It shows a diamond count from
 * charge info and sends the selected gift when a child page calls requestGifts. Arguments supply
 * the user and optional charge info; the presenter reports back through showGifts, showLoadError
 * and showVipInfo. Pressing recharge opens a web page and sets a flag, so the next WebCloseEvent
 * reloads VIP info and an unchanged balance leads to the remaining reward ads. The EventBus
 * registration made in initView is undone in onDestroy.
 */
package vchat.faceme.message.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.kevin.core.utils.DensityUtil;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.ad.RewardStepActivity;
import vchat.common.ad.reward.RewardAdHandle;
import vchat.common.entity.ChargeInfo;
import vchat.common.entity.GiftBean;
import vchat.common.event.UpdateChargeInfoEvent;
import vchat.common.event.WebCloseEvent;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.UserManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundFragment;
import vchat.common.widget.FragmentPagerAdapterCompat;
import vchat.faceme.message.R;
import vchat.faceme.message.contract.GiftFragmentContract;
import vchat.faceme.message.presenter.GiftsFragmentPresenter;
import vchat.faceme.message.utily.GiftManager;

public class GiftFragment extends ForegroundFragment<GiftFragmentContract.Presenter> implements GiftFragmentContract.View {

    SmartRefreshLayout refreshLayout;
    View line1;
    View line2;
    RelativeLayout bottomLayout;
    AppCompatTextView costValue;
    AppCompatTextView rechargeButton;
    ViewPager viewPager;
    SmartTabLayout tabLayout;
    FragmentPagerAdapterCompat pagerAdapter;
    TextView emptyHint;
    UserBase user;
    /**
     * Last diamond count from charge info, kept even when negative; showVipInfo compares the
     * reloaded balance against it.
     */
    long diamondCount = 0;
    /**
     * Set when recharge is pressed and cleared on every WebCloseEvent, so only the first web close
     * after a press reloads VIP info.
     */
    boolean returnedFromRecharge = false;

    ArrayList<GiftBean> gifts;
    /**
     * Dot views keyed by page index, filled as the tab layout builds its tabs.
     */
    private SparseArray<View> tabIndicators;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gift;
    }

    @Override
    protected void initView(View view) {
        ChargeInfo info = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            user = (UserBase) arguments.getSerializable("user_base");
            info = arguments.getParcelable("charge_info");
        }
        viewPager = view.findViewById(R.id.viewpager);
        costValue = view.findViewById(R.id.cost_value);
        emptyHint = view.findViewById(R.id.empty_hint);
        rechargeButton = view.findViewById(R.id.recharge);
        AppCompatTextView sendButton = view.findViewById(R.id.send);
        tabLayout = view.findViewById(R.id.viewpagertab);
        refreshLayout = view.findViewById(R.id.refreshlayout);
        line1 = view.findViewById(R.id.line1);
        bottomLayout = view.findViewById(R.id.bottom_layout);
        line2 = view.findViewById(R.id.line2);
        // Without charge info the balance text is left unset and line1 is hidden.
        if (info != null) {
            updateDiamondCount(info);
        } else {
            line1.setVisibility(View.GONE);
        }
        refreshLayout.setEnableRefresh(true);
        presenter.loadGifts();
        // Shows the refreshing state while loadGifts runs; showGifts or showLoadError closes it.
        refreshLayout.autoRefresh();

        // Tapping the refresh area retries the load and shows the empty hint until gifts arrive.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmptyState();
            }
        });

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnedFromRecharge = true;
                LocalH5Provider.getInstance().openRecharge(GiftFragment.this.getActivity(), "" ,"?from=1");
            }
        });

        // Registered once the views are bound, so the event handlers can use them.
        EventBus.getDefault().register(this);
    }

    private void showEmptyState() {
        emptyHint.setVisibility(View.VISIBLE);
        presenter.loadGifts();
        refreshLayout.autoRefresh();
    }

    private void setupPager() {
        // Every new gift list resets the selection to the first gift.
        GiftManager.getInstance().setSelectedIndex(0);
        FragmentPagerItems.Creator creator = FragmentPagerItems.with(getContext());
        // 8 gifts per page
        int page = gifts.size() / 8 + (gifts.size() % 8 > 0 ? 1 : 0);
        for (int i = 0; i < page; i++) {
            ArrayList<GiftBean> gifts4Page = new ArrayList<>();
            int index = i * 8;
            int endIndex = index + 8;
            // Clamps the last page so subList stays in bounds.
            if (endIndex > gifts.size()) {
                endIndex = gifts.size();
            }
            // subList is a view, not an ArrayList, so it is copied into the ArrayList that
            // putParcelableArrayList needs.
            gifts4Page.addAll(gifts.subList(index, endIndex));
            Bundle bundle = new Bundle();
            bundle.putInt("gift_page", i);
            bundle.putParcelableArrayList("gifts", gifts4Page);
            creator.add("", GiftChildPageFragment.class, bundle);
        }
        // Must exist before setViewPager below, which builds the tabs through createTabView and
        // fills this array.
        tabIndicators = new SparseArray<>(page);
        pagerAdapter = new FragmentPagerAdapterCompat(getChildFragmentManager(), creator.create());
        // The custom tab view and page listener are set before setViewPager, which builds the
        // tabs.
        tabLayout.setCustomTabView(this::createTabView);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
    }

    /**
     * Builds a 6 dp dot with 4.5 dp margins on each side. Page 0 starts highlighted because the
     * pager opens on the first page.
     */
    private View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
        View indicator = new View(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(getContext(), 6f), DensityUtil.dp2px(getContext(), 6f));
        layoutParams.leftMargin = DensityUtil.dp2px(getContext(), 4.5f);
        layoutParams.rightMargin = DensityUtil.dp2px(getContext(), 4.5f);
        indicator.setLayoutParams(layoutParams);
        tabIndicators.put(position, indicator);
        if (position == 0) {
            indicator.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.common_circle_red_bg));
        } else {
            indicator.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.common_circle_red_light_bg));
        }
        return indicator;
    }

    private void updateTabIndicator(int selectedPosition) {
        // Keys run from 0 to page-1 without gaps, so looping by index up to size reaches every
        // dot.
        int size = tabIndicators.size();
        for (int i = 0; i < size; i++) {
            View view = tabIndicators.get(i);
            if (view != null) {
                if (i == selectedPosition) {
                    view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.common_circle_red_bg));
                } else {
                    view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.common_circle_red_light_bg));
                }
            }
        }
    }

    @Override
    public void showGifts(ArrayList<GiftBean> list) {
        gifts = list;
        // A successful load hides the hint, shows the bottom bar and line2, and turns off pull
        // refresh.
        emptyHint.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
        line2.setVisibility(View.VISIBLE);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.closeHeaderOrFooter();
        setupPager();
    }

    @Override
    public void showVipInfo(VipManager.VipInfo vipInfo) {
        // Reached after loadVipInfo from webViewClose; the reloaded balance is compared with
        // diamondCount as last set from charge info.
        long diamond = vipInfo.getBalance();
        // the balance did not change: offer the remaining reward ads
        if (diamondCount == diamond) {
            int i = RewardAdHandle.getInstance().getLeftAdTimes();
            int rewardAdTimes = ConfigManager.getInstance().getConfig().commonConfig.getFreeRewardAdTimes;
            if (i > 0) {
                Intent intent = new Intent(getActivity(), RewardStepActivity.class);
                // Step numbers count used ads: with 5 free ads and 2 left, the intent carries
                // current step 3 of total 5.
                intent.putExtra("reward_step_current", rewardAdTimes - i);
                intent.putExtra("reward_step_total", rewardAdTimes);
                intent.putExtra("ad_position", 1);
                startActivity(intent);
            }
        }
    }

    @Override
    public void showLoadError() {
        // Pull refresh is left as it was, so after a failed first load the user can still pull to
        // retry.
        emptyHint.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.INVISIBLE);
        line2.setVisibility(View.INVISIBLE);
        refreshLayout.closeHeaderOrFooter();
    }

    public void updateDiamondCount(ChargeInfo chargeInfo) {
        if (chargeInfo != null) {
            diamondCount = chargeInfo.getDiamond();
            // A negative count shows as 0, while diamondCount keeps the raw value.
            if (chargeInfo.getDiamond() < 0) {
                costValue.setText("0");
            } else {
                costValue.setText(String.valueOf(chargeInfo.getDiamond()));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void requestGifts() {
        // Passes the full list. The child page has already stored the chosen index in GiftManager
        // before calling this.
        presenter.sendGift(GiftFragment.this, gifts, user);
    }


    @Override
    protected GiftsFragmentPresenter createPresenter() {
        return new GiftsFragmentPresenter();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateChargeInfoEvent(UpdateChargeInfoEvent updateChargeInfoEvent) {
        // Only events for the user held by this fragment change the balance; without a user, every
        // event is ignored.
        if (user != null && user.getRyId().equals(updateChargeInfoEvent.getRyId())) {
            diamondCount = updateChargeInfoEvent.getChargeInfo().getDiamond();
            updateDiamondCount(updateChargeInfoEvent.getChargeInfo());
        }
    }

    /**
     * Delegates to updateDiamondCount, so a null info leaves the balance unchanged.
     */
    public void refreshChargeInfo(ChargeInfo info) {
        updateDiamondCount(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void webViewClose(WebCloseEvent webCloseEvent) {
        if (returnedFromRecharge) {
            // Users whose type is 2 get no VIP reload.
            if (UserManager.getInstance().getUser().type != 2) {
                presenter.loadVipInfo();

            }
        }

        // Cleared on every close, whether or not a reload ran.
        returnedFromRecharge = false;
    }

}
