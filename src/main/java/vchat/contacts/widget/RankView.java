package vchat.contacts.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.DensityUtil;

import java.util.List;

import vchat.common.greendao.user.UserBase;
import vchat.contacts.R;

/**
 * The avatars of the top of the match rank, in rank order, overlapping a little.
 */
public class RankView extends LinearLayout {

    public RankView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setUser(List<? extends UserBase> users) {
        removeAllViews();
        int size = DensityUtil.dp2px(getContext(), 28);
        int overlap = -DensityUtil.dp2px(getContext(), 6);
        for (int i = 0; i < users.size(); i++) {
            FaceImageView avatar = new FaceImageView(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            if (i > 0) {
                lp.setMarginStart(overlap);
            }
            avatar.setPlaceholder(R.drawable.default_avatar);
            avatar.asCircle();
            avatar.load(users.get(i).getThumbnailAvatar());
            addView(avatar, lp);
        }
    }

    /** The view is going away: the avatars are dropped. */
    public void recycle() {
        removeAllViews();
    }
}
