/*
 * A ViewPager of StartFragment pages that lets the visible page veto horizontal swipes and reports
 * whether that page is scrolled. A page-change listener and the adapter's position-to-fragment map
 * keep currentFragment in step with the selected page. Touch handling then consults that fragment
 * to decide interception and to forward its isScrolled state to the ScrollListener. The state is
 * reset to false whenever a new page is selected. Pages only resolve through HeadViewPagerAdapter,
 * which has to be set through this class's setAdapter before pages change.
 */
package vchat.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vchat.common.base.view.StartFragment;

@Deprecated
public class HeaderViewPager extends ViewPager {

    private HeadViewPagerAdapter adapter;
    private ScrollListener scrollListener;

    private int lastX, lastY;

    private StartFragment currentFragment;

    public HeaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        Scroller scroller = new Scroller(getContext());

        initPageListener();

    }

    private void initPageListener() {
        this.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A newly selected page is reported as unscrolled until the next move reads its
                // real state.
                if (scrollListener != null) {
                    scrollListener.onScrollChanged(false);
                }
                // Relies on adapter being set; yields null for a position the adapter has not
                // instantiated yet.
                currentFragment = adapter.getFragment(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        // Clears any disallow-intercept request left by a child before each event, so
        // onInterceptTouchEvent below is consulted for every event.
        requestDisallowInterceptTouchEvent(false);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int x = (int)event.getRawX();
        int y = (int)event.getRawY();
        // The base ViewPager decision is computed first so it keeps tracking the gesture, then
        // narrowed by the page veto and the direction check.
        boolean intercept = super.onInterceptTouchEvent(event);

        if (currentFragment != null && currentFragment.isPagerInterceptDisabled()) {
            //当前页面不允许拦截时不拦截
            intercept = false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are per event because lastX/lastY are updated on each move: dx 3, dy 10
                // leaves the touch with the child, while dx 10, dy 10 keeps the pager's own
                // decision.
                int deltaX = Math.abs(x-lastX);
                int deltaY = Math.abs(y-lastY);

                lastX = x;
                lastY = y;

                //纵向滑动为主时不拦截
                intercept = deltaX >= deltaY && intercept;

                // Reports the page's scroll state on every move seen here, even when the pager
                // does not intercept.
                if (scrollListener != null && currentFragment != null) {
                    scrollListener.onScrollChanged(currentFragment.isScrolled());
                }
                break;
        }

        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // onPageSelected does not fire for the initial page, so the first touch falls back to page
        // 0's fragment; without an adapter only the base handling runs.
        if (currentFragment == null) {
            if (adapter == null) {
                return super.onTouchEvent(ev);
            }
            currentFragment = adapter.getFragment(0);
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (scrollListener != null) {
                scrollListener.onScrollChanged(currentFragment.isScrolled());
            }
        }
        return super.onTouchEvent(ev);
    }


    /**
     * Keeps a typed reference that the page-change listener and onTouchEvent use for fragment
     * lookups.
     */
    public void setAdapter(@Nullable HeadViewPagerAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Remembers which StartFragment instance sits at each position, so the pager can query the
     * visible page.
     */
    public static class HeadViewPagerAdapter extends FragmentPagerAdapter {
        private List<StartFragment> fragments;
        private Map<Integer, StartFragment> fragmentMap = new HashMap<>();

        public StartFragment getFragment(int position) {
            // Returns null for positions not instantiated yet.
            return fragmentMap.get(position);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            StartFragment fragment = (StartFragment) super.instantiateItem(container, position);
            // Records the instance FragmentPagerAdapter actually attached, which may be one it
            // found in the fragment manager rather than a new getItem result.
            fragmentMap.put(position, fragment);
            return fragment;
        }

        protected HeadViewPagerAdapter() {
            super(null);
        }
    }

}
