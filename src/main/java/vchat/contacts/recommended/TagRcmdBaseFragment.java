/*
 * Concrete recommendation tab page backed by RcmdBasePresenter. It starts with no tabs. After the
 * base view is built it asks the presenter for categories, and showTabs appends the resulting
 * names. Tab 0 uses TagRecommend0Fragment with a synthetic category built from its title. Later
 * tabs use TagRecommendFragment with the presenter's category at index minus one. Tab clicks and
 * non-click selections send different analytics events, named by the tab title.
 */
package vchat.contacts.recommended;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.kevin.core.utils.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;

import vchat.common.analytics.Analytics;
import vchat.common.entity.RecommendCategory;
import vchat.contacts.recommended.contract.RcmdContract;

/**
 * <p>
 * 一个基于tab的fragment的推荐
 */
public class TagRcmdBaseFragment extends RcmdBaseFragment<RcmdContract.Presenter>
        implements RcmdContract.View {

    @Override
    protected void onTabClicked(int position) {
        super.onTabClicked(position);
        HashMap<String, String> params = new HashMap<>();
        // The tab title is used both as the event name and as the "page" parameter.
        params.put("page", titles[position]);
        Analytics.getInstance().trackClickWithParams(titles[position], params);
    }

    @Override
    protected void onTabSelected(int position) {
        super.onTabSelected(position);
        HashMap<String, String> params = new HashMap<>();
        params.put("page", titles[position]);
        Analytics.getInstance().trackSnap(titles[position], params);
    }

    @Override
    protected void updateTabStyles(int position) {
        super.updateTabStyles(position);
    }

    @Override
    protected RcmdContract.Presenter createPresenter() {
        return new RcmdBasePresenter();
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        tabLayout.setPaddingRelative(DensityUtil.dp2px(getContext(), 16f), 0, DensityUtil.dp2px(getContext(), 10f), 0);

        // Loading happens after super.initView, so pagerItems and the pager already exist when
        // showTabs calls addTabs.
        presenter.loadCategories();
    }

    @Override
    public void showTabs(String[] names) {
        // The initial titles are null, so the names become tabs 0 to n-1 in the order given.
        addTabs(names);
    }

    @Override
    protected Bundle createTabArgs(int index) {
        RecommendCategory category;
        // Tab 0 is not a server category and gets the fixed id -100. addTabs updates titles before
        // it calls this method, so titles[0] is already set.
        if (index == 0) {
            category = new RecommendCategory(-100, titles[0]);
        } else {
            ArrayList<RecommendCategory> categories = presenter.getCategories();
            // Shifted by one to skip the fixed first title. For example, tab 2 maps to
            // categories.get(1), the second tag.
            category = categories.get(index - 1);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("recommended_category", category);
        return bundle;
    }

    @Override
    protected Class<? extends Fragment> getTabFragmentClass(int index) {
        if (index == 0) {
            return TagRecommend0Fragment.class;
        } else {
            return TagRecommendFragment.class;
        }
    }

    @Override
    protected String[] getTabTitles() {
        return presenter.getCategoryNames();
    }
}
