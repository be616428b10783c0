/*
 * State-saving pager adapter that, on each page instantiation, gives every BaseMgFragment its
 * index and wires its click callback to the enclosing MediaGalleryView.
 */
package vchat.common.widget.mediagallery;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter;

public class MgFragmentPagerAdapterCompat extends FragmentStatePagerItemAdapter {
    public MgFragmentPagerAdapterCompat(FragmentManager fm, FragmentPagerItems pages) {
        super(fm, pages);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the ViewPager treat every page as changed on notifyDataSetChanged,
        // so it destroys and recreates pages instead of keeping them.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Goes two levels up from the pager container. Only when that ancestor is a
        // MediaGalleryView does the fragment get its position and listener. Otherwise it keeps
        // position 0 and a null listener, so its clicks are not forwarded.
        if (container.getParent() != null) {
            View parent = (View) container.getParent().getParent();
            if (parent != null && parent instanceof MediaGalleryView && fragment instanceof BaseMgFragment) {
                BaseMgFragment baseMgFragment = (BaseMgFragment) fragment;
                baseMgFragment.setPosition(position);
                baseMgFragment.setListener((MediaGalleryView) parent);
            }
        }
        return fragment;
    }
}
