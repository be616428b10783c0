package vchat.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.kevin.core.imageloader.FaceImageView;

import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBg;

/**
 * A row of a user's photo wall thumbnails (for a video its cover), in the wall's order; empty when
 * the user has none.
 */
public class UserBgPreview extends HorizontalScrollView {

    private final LinearLayout row;

    public UserBgPreview(Context context) {
        this(context, null);
    }

    public UserBgPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the user's wall (fragmentManager: the host screen's, unused by the row itself). */
    public void bindUser(User user, FragmentManager fragmentManager) {
        // The row is cleared first, so rebinding a reused view does not append to the last user's
        // row.
        row.removeAllViews();
        UserBg[] bgs = user == null ? null : user.getBackground_img();
        // A null user or a null wall leaves the row empty, and so does an empty array.
        if (bgs == null) {
            return;
        }
        // Thumbnails are 72dp squares with 6dp gaps, which is 216px each at density 3.
        int size = dp(72);
        for (UserBg bg : bgs) {
            FaceImageView thumb = new FaceImageView(getContext());
            thumb.setCornerRadius(dp(6));
            thumb.setScaleType(FaceImageView.ScaleType.CENTER_CROP);
            thumb.resize(size, size);
            thumb.loadImage(bg.getThumbnail());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMarginEnd(dp(6));
            row.addView(thumb, lp);
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
