package vchat.common.widget.rtlviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager the app uses where pages are laid out in reading order.
 */
public class RtlViewPager extends ViewPager {

    /**
     * Adds no behaviour to ViewPager. The page order is ViewPager's own.
     */
    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
