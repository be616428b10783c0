/*
 * Abstract tab container that pairs a SmartTabLayout with an RtlViewPager. Subclasses supply the
 * titles, a fragment class and optional arguments for each index. initView builds the pager items
 * from getTabTitles, installs custom tab views and listeners, then attaches the adapter. addTabs
 * can append tabs later. The titles array is kept in the same order as the pager items, so a tab
 * position always indexes its title. A click on a different tab sets clickedTab, and the following
 * onPageSelected consumes it. As a result, onTabSelected fires only for page changes not caused by
 * a click, while onPageChanged fires for both.
 */
package vchat.contacts.recommended;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import vchat.common.mvp.ForegroundFragment;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.widget.FragmentPagerAdapterCompat;
import vchat.common.widget.rtlviewpager.RtlViewPager;
import vchat.contacts.R;

/**
 * <p>
 * 基础的推荐
 */
public abstract class RcmdBaseFragment<P extends ForegroundPresenter> extends
        ForegroundFragment<P> {

    protected RtlViewPager viewPager;
    protected SmartTabLayout tabLayout;
    /**
     * Holds one title per tab in pager order. It stays null when getTabTitles returns null and no
     * tabs have been added.
     */
    String titles[];
    FragmentPagerAdapterCompat pagerAdapter;
    FragmentPagerItems.Creator pagerItems;
    /**
     * Non-null only between a tab click and the onPageSelected it causes.
     */
    private Integer clickedTab = null;

    /**
     * Tab 0 gets the selected style (24dip, bold, dark) when created, and every other tab gets the
     * plain style. Later changes go through updateTabStyles.
     */
    private View createTabView(ViewGroup parent, int position, PagerAdapter
            adapter) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout
                .view_rcmdtab, parent, false);
        AppCompatTextView tabText = (AppCompatTextView) view.findViewById(R.id
                .tabText);
        tabText.setText(titles[position]);
        if (position == 0) {
            tabText.setTextColor(0xFF212121);
            tabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            tabText.getPaint().setFakeBoldText(true);
        } else {
            tabText.setTextColor(0xFF666666);
            tabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        return view;
    }

    /**
     * Restyles every tab: the one at position becomes large and bold, and the rest become 16dip
     * grey. Bold is also switched off explicitly on the rest, so a tab that was selected before
     * loses it. Null tab views are skipped.
     */
    protected void updateTabStyles(int position) {
        int count = titles.length;
        for (int i = 0; i < count; i++) {
            AppCompatTextView textView = (AppCompatTextView) tabLayout.getTabAt(i);
            if (textView != null) {
                if (i == position) {
                    textView.setTextColor(0xFF212121);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                    textView.getPaint().setFakeBoldText(true);

                } else {
                    textView.setTextColor(0xFF666666);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    textView.getPaint().setFakeBoldText(false);

                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_baserecommend;
    }

    @Override
    protected void initView(View rootView) {
        viewPager = (RtlViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout = (SmartTabLayout) rootView.findViewById(R.id.viewpagertab);

        pagerItems = FragmentPagerItems.with(getContext());
        titles = getTabTitles();
        // With null titles no items are added, and the adapter starts empty until addTabs runs.
        if (titles != null) {
            int i = 0;
            for (String title : titles) {
                // createTabArgs is called twice for a tab that has arguments, so it should return
                // equal bundles for the same index.
                if (createTabArgs(i) != null) {
                    pagerItems.add(title, getTabFragmentClass(i),
                            createTabArgs(i));
                } else {
                    pagerItems.add(title, getTabFragmentClass(i));
                }
                i++;
            }
        }

        pagerAdapter = new FragmentPagerAdapterCompat(getChildFragmentManager(),
                pagerItems.create());
        // Every tab view, including those created after addTabs, is built by createTabView.
        tabLayout.setCustomTabView((parent, position, adapter) ->
                createTabView(parent, position, adapter));

        tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener
                () {
            @Override
            public void onTabClicked(int position) {
                // Clicking the tab that is already showing is ignored completely: no flag is set
                // and the hook is not called.
                if (viewPager.getCurrentItem() != position) {
                    // the following onPageSelected event is consumed
                    clickedTab = position;

                    // The flag is set before the hook runs, so the onPageSelected triggered by the
                    // switch sees it.
                    RcmdBaseFragment.this.onTabClicked(position);
                }
            }
        });

        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Order matters. Styles and onPageChanged run for every selection, then the click
                // flag either gets consumed or onTabSelected is called.
                updateTabStyles(position);
                RcmdBaseFragment.this.onPageChanged(position);
                if (clickedTab != null) {
                    clickedTab = null;
                } else {
                    RcmdBaseFragment.this.onTabSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The adapter must be on the pager before setViewPager, which reads the pager's adapter to
        // build the tabs.
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
    }

    protected void onTabClicked(int position) {
    }

    /**
     * 每次页面切换后调用，无论是点击标签还是滑动引起。
     */
    protected void onPageChanged(int currentPos) {
    }

    /**
     * 页面被选中且不是由点击标签引起时调用。
     */
    protected void onTabSelected(int position) {

    }

    /**
     * Append the given tabs after the current ones
     * 在现有选项卡之后添加选项卡
     *
     * @param tabs The added tabs names
     */
    protected void addTabs(String[] tabs) {
        // Needs initView to have run, because pagerItems, viewPager and tabLayout are used. For
        // example, titles ["A"] plus tabs ["B","C"] gives baseCount 1, count 3, titles
        // ["A","B","C"], and the new items are built for indexes 1 and 2.
        int baseCount = (titles != null) ? titles.length : 0;
        int count = baseCount + tabs.length;

        String[] unionTitles = new String[count];
        for (int i = 0; i < count; i++) {
            if (i < baseCount) {
                unionTitles[i] = titles[i];
            } else {
                unionTitles[i] = tabs[i - baseCount];
            }
        }
        titles = unionTitles;

        // New tabs continue the index sequence, so the subclass hooks receive their final
        // positions.
        int pos = baseCount;
        for (String title : tabs) {
            if (createTabArgs(pos) != null) {
                pagerItems.add(title, getTabFragmentClass(pos),
                        createTabArgs(pos));
            } else {
                pagerItems.add(title, getTabFragmentClass(pos));
            }
            pos++;
        }

        // Re-setting the adapter and re-binding the tab layout rebuilds the tab strip so the
        // appended tabs appear.
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
    }

    /**
     * Create the fragment args to create the tab
     *
     * @param index The tab index
     * @return The fragment args or null if do not use one
     */
    protected Bundle createTabArgs(int index) {
        // Returning null adds the tab without arguments.
        return null;
    }

    /**
     * Get the fragment class of the tab
     * 获取标签的片段类
     *
     * @param index The tab index
     * @return The fragment class
     */
    protected abstract Class<? extends Fragment> getTabFragmentClass(int index);

    /**
     * Get the initial titles
     * 获取初始标题
     *
     * @return The tab titles
     */
    protected abstract String[] getTabTitles();
}
