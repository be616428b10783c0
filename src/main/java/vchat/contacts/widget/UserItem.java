package vchat.contacts.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.DateUtil;
import com.kevin.core.utils.DensityUtil;

import vchat.common.greendao.user.User;

/**
 * A user row of the home lists: the round avatar, the nickname, the age and gender, and an extra
 * line (the distance on the nearby list) when there is one.
 */
public class UserItem extends LinearLayout {

    private final FaceImageView avatar;
    private final TextView name;
    private final TextView info;
    private final TextView extra;

    public UserItem(Context context) {
        this(context, null);
    }

    public UserItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = DensityUtil.dip2px(context, 56);
        avatar = new FaceImageView(context);
        avatar.asCircle();
        avatar.resize(size, size);
        addView(avatar, new LayoutParams(size, size));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(DensityUtil.dip2px(context, 12), 0, 0, 0);
        name = new TextView(context);
        name.setTextColor(0xFF212121);
        name.setTextSize(16);
        info = new TextView(context);
        info.setTextColor(0xFF999999);
        extra = new TextView(context);
        extra.setTextColor(0xFF999999);
        texts.addView(name);
        texts.addView(info);
        texts.addView(extra);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setData(User user, String extraText) {
        avatar.reset();
        avatar.load(TextUtils.isEmpty(user.thumbnailAvatar) ? user.avatar : user.thumbnailAvatar);
        name.setText(user.getShowNickname());
        int age = DateUtil.getAge(user.getBirthday());
        String gender = user.sex == 1 ? "♂" : user.sex == 2 ? "♀" : "";
        info.setText(age > 0 ? gender + " " + age : gender);
        extra.setText(extraText);
        extra.setVisibility(TextUtils.isEmpty(extraText) ? GONE : VISIBLE);
    }
}
