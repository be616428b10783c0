package vchat.faceme.message.room.game.adventure;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The seconds counted down before a truth-or-dare question shows, one number a second; the
 * callback hears when zero is reached.
 */
public class AdventureGameCountView extends FrameLayout {

    public interface CallBack {
        void onFinish();
    }

    private final TextView numberText;
    private int left;
    private CallBack callBack;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (left <= 0) {
                if (callBack != null) {
                    callBack.onFinish();
                }
                return;
            }
            numberText.setText(String.valueOf(left));
            left--;
            postDelayed(this, 1000);
        }
    };

    public AdventureGameCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        numberText = new TextView(context);
        numberText.setTextSize(64);
        numberText.setTextColor(0xFFFFFFFF);
        addView(numberText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void start(int seconds, CallBack callBack) {
        removeCallbacks(tick);
        this.left = seconds;
        this.callBack = callBack;
        post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
