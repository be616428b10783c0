/*
 * Delays a fragment's one-time data load until its view exists, it is visible to the user and its
 * parent fragment is visible, or it has no parent. onActivityCreated and setUserVisibleHint each
 * retry the load. After loading, the trigger passes to nested LazyLoadFragment children that are
 * already visible, so children that were blocked on their parent can load.
 */
package vchat.common.base.view;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.innotech.deercommon.base.BaseFragment;
import com.innotech.deercommon.basemvp.BasePresenter;

import java.util.List;

/**
 * Fragment内嵌套Fragment，避免子fragment初始化先于父类而延迟加载
 *
 */
public abstract class LazyLoadFragment<T extends BasePresenter> extends BaseFragment<T> {

    protected boolean isUserVisible;
    /**
     * 标志位
     */
    private boolean dataLoaded;

    private boolean viewCreated;

    public void tryLazyLoad() {
        //判断自身和父类显示情况
        if (viewCreated && isUserVisible && isParentVisible() && !dataLoaded) {
            lazyLoad();
            // The flag is set after the load and never reset, so lazyLoad runs at most once per
            // instance.
            dataLoaded = true;
            dispatchLazyLoadToChildren();
        }
    }

    private void dispatchLazyLoadToChildren() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        if (fragments.isEmpty()) {
            return;
        }

        for (Fragment fragment : fragments) {
            if (fragment instanceof LazyLoadFragment) {
                LazyLoadFragment lazyLoadFragment = ((LazyLoadFragment) fragment);
                // Children that are not marked visible are skipped and load later through their
                // own visibility hint.
                if (lazyLoadFragment.isUserVisible) {
                    lazyLoadFragment.tryLazyLoad();
                }
            }
        }

    }

    private boolean isParentVisible() {
        Fragment fragment = getParentFragment();
        // A parent that is not a LazyLoadFragment counts as not visible, so a child of such a
        // parent never passes this check.
        return fragment == null
                || (fragment instanceof LazyLoadFragment
                && ((LazyLoadFragment) fragment).isUserVisible);
    }

    protected void lazyLoad() {
        //do nothings
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewCreated = true;
        tryLazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isUserVisible = isVisibleToUser;
        tryLazyLoad();
    }
}
