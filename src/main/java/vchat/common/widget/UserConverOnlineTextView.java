package vchat.common.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The avatar of a match page: a UserAvatarView whose live user shows the online dot.
 */
public class UserConverOnlineTextView extends UserAvatarView {

    /**
     * This takes only the XML constructor and adds nothing to UserAvatarView.
     */
    public UserConverOnlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
