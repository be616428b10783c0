/*
 * Serves pages from a list it keeps by reference: getItem returns the fragment at a position and
 * getCount returns the list's size.
 */
package vchat.mediaplayer;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import vchat.common.base.view.BaseFragmentOlder;

/**
 * Pager adapter over the viewer's fixed list of image and video pages.
 */
public class VideoViewPager extends FragmentPagerAdapter {
    private final List<BaseFragmentOlder> fragments;

    public VideoViewPager(FragmentManager fm, List<BaseFragmentOlder> fragments) {
        // With this behaviour only the page on screen is resumed; the pages beside it stop at
        // STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
