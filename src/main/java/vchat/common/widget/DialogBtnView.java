package vchat.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A button of the app's dialogs: centred text on a background drawable.
 */
public class DialogBtnView extends AppCompatTextView {

    public DialogBtnView(@NonNull Context context) {
        this(context, null);
    }

    public DialogBtnView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialogBtnView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void setBtnBackground(@DrawableRes int drawableRes) {
        setBackgroundResource(drawableRes);
    }

    public void setBtnText(CharSequence text) {
        setText(text);
    }

    public void setBtnTextColor(@ColorInt int color) {
        setTextColor(color);
    }
}
