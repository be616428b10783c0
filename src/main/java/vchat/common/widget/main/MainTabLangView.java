package vchat.common.widget.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An entry of the home header (video match, games): an icon with a red count badge in its corner.
 * The badge shows only while the count is above 0 and badges are on (setIsShowNum).
 */
public class MainTabLangView extends FrameLayout {

    private final ImageView icon;
    private final TextView badge;
    /**
     * Badges are on by default. Until setIsShowNum(false) is called, only the count decides
     * whether the badge shows.
     */
    private boolean showNum = true;
    private int number;

    public MainTabLangView(Context context) {
        this(context, null);
    }

    public MainTabLangView(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = new ImageView(context);
        icon.setAdjustViewBounds(true);
        addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        badge = new TextView(context);
        badge.setTextColor(0xFFFFFFFF);
        badge.setTextSize(10);
        badge.setGravity(Gravity.CENTER);
        badge.setBackgroundColor(0xFFFF3B30);
        // The badge is added after the icon, so it draws over the icon's top-end corner.
        addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        updateBadge();
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    /** The count on the badge; 0 hides it. */
    public void setNumber(int number) {
        this.number = number;
        updateBadge();
    }

    public void setIsShowNum(boolean showNum) {
        this.showNum = showNum;
        updateBadge();
    }

    private void updateBadge() {
        // The text is updated even while the badge is hidden, so turning badges back on shows the
        // current count without another setNumber.
        badge.setText(String.valueOf(number));
        // Negative counts hide the badge just as 0 does.
        badge.setVisibility(showNum && number > 0 ? VISIBLE : GONE);
    }
}
