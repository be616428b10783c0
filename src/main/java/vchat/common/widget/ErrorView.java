package vchat.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import vchat.common.R;

/**
 * A "could not load" panel: a hint and a retry button. The screen showing it sets the
 * button's listener (getBtn) and its visibility.
 */
public class ErrorView extends LinearLayout {

    private final Button btn;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        TextView hint = new TextView(context);
        hint.setGravity(Gravity.CENTER);
        hint.setText(R.string.common_error_view_hint);
        addView(hint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        btn = new Button(context);
        btn.setText(R.string.common_error_view_retry);
        addView(btn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public Button getBtn() {
        return btn;
    }
}
