package vchat.common.widget;

import androidx.fragment.app.FragmentManager;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

/**
 * The app's pager adapter over SmartTabLayout's page items: pages added to the items later show
 * up once the adapter is set on the pager again.
 */
public class FragmentPagerAdapterCompat extends FragmentPagerItemAdapter {

    public FragmentPagerAdapterCompat(FragmentManager fm, FragmentPagerItems pages) {
        super(fm, pages);
    }
}
