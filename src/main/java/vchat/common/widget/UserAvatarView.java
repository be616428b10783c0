package vchat.common.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kevin.core.imageloader.FaceImageView;

import vchat.common.R;
import vchat.common.entity.RecommendUser;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;

/**
 * A user's round avatar with a decoration in its lower right corner: the VIP badge for a VIP, or
 * a green dot for a user online now. The decoration can be resized or switched off.
 */
public class UserAvatarView extends FrameLayout {

    private final FaceImageView mFaceImageView;
    private final ImageView decoration;
    private boolean decorationEnabled = true;

    public UserAvatarView(Context context) {
        this(context, null);
    }

    public UserAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFaceImageView = new FaceImageView(context);
        mFaceImageView.asCircle();
        mFaceImageView.setPlaceholder(R.drawable.default_avatar);
        addView(mFaceImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decoration = new ImageView(context);
        decoration.setVisibility(GONE);
        // The decoration starts hidden, 14dp square, in the lower right corner. setDecorationSize
        // changes only its size.
        addView(decoration, new LayoutParams(dp(14), dp(14), Gravity.BOTTOM | Gravity.END));
    }

    public FaceImageView getmFaceImageView() {
        return mFaceImageView;
    }

    /** Shows the user's avatar (the thumbnail when there is one) and the VIP badge of a VIP. */
    public void setUser(UserBase user) {
        // A null user still hides the badge, so a reused view keeps no decoration from its last
        // user.
        if (user == null) {
            loadAvatar(null);
            setVip(false);
            return;
        }
        String thumbnail = user.getThumbnailAvatar();
        // A null or empty thumbnail falls back to the full avatar.
        loadAvatar(thumbnail != null && !thumbnail.isEmpty() ? thumbnail : user.getAvatar());
        // Only a User carries the VIP flag, and any non-zero value counts as VIP.
        setVip(user instanceof User && ((User) user).getVip() != 0);
    }

    /** Like setUser, with the online dot for a user who is online and not a VIP. */
    public void setLiveUser(RecommendUser user) {
        setUser(user);
        // The dot replaces the image set by setUser only when getVip() is 0. Otherwise setUser's
        // result stands.
        if (user != null && user.getVip() == 0 && user.isOnline()) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xFF2ED573);
            dot.setStroke(dp(2), 0xFFFFFFFF);
            decoration.setImageDrawable(dot);
            // While showDecoration(false) is in force, the dot is set but stays hidden.
            decoration.setVisibility(decorationEnabled ? VISIBLE : GONE);
        }
    }

    public void loadAvatar(String url) {
        // A null url reaches the loader as an empty string.
        mFaceImageView.loadImage(url == null ? "" : url);
    }

    public void setVip(boolean vip) {
        if (vip) {
            // The badge image is set only for a VIP. Otherwise the view is only hidden and keeps
            // its old image.
            decoration.setImageResource(R.mipmap.icon_vip_small);
        }
        decoration.setVisibility(vip && decorationEnabled ? VISIBLE : GONE);
    }

    public void showDecoration(boolean show) {
        decorationEnabled = show;
        // Switching back on shows nothing until the next setVip or setLiveUser.
        if (!show) {
            decoration.setVisibility(GONE);
        }
    }

    /** Size of the decoration in dp. */
    public void setDecorationSize(int widthDp, int heightDp) {
        // Only the size changes; the bottom-end gravity from the constructor stays.
        LayoutParams lp = (LayoutParams) decoration.getLayoutParams();
        lp.width = dp(widthDp);
        lp.height = dp(heightDp);
        decoration.setLayoutParams(lp);
    }

    private int dp(int value) {
        // Truncates to whole pixels: 14dp at density 2.75 is 38.5, which becomes 38px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
