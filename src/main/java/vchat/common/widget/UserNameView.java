package vchat.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;

/**
 * A user's name; a VIP's name is drawn in gold.
 */
public class UserNameView extends AppCompatTextView {

    private static final int VIP_COLOR = 0xFFCA8A00;

    public UserNameView(Context context) {
        this(context, null);
    }

    public UserNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the user's display name, in gold for a VIP and in normalColor otherwise. */
    public void bindUser(UserBase user, int normalColor) {
        // A null user clears the text and still resets the color, so a reused view loses the gold.
        if (user == null) {
            setText("");
            setTextColor(normalColor);
            return;
        }
        setText(user.getShowNickname());
        // Only a User has the VIP flag, and any non-zero value is VIP.
        if (user instanceof User && ((User) user).getVip() != 0) {
            showVipStyle();
        } else {
            setTextColor(normalColor);
        }
    }

    public void showVipStyle() {
        // This changes the color only; the text is left as it is.
        setTextColor(VIP_COLOR);
    }
}
