/*
 * Shows a fixed hint above a large countdown label, centred in the frame, and drives the label
 * from the MatchData it is given. setData stores the batch, hands it to MatchManager and restarts
 * a single self-posting Runnable on a main-thread Handler. destroy stops that Runnable and drops
 * the batch, so the owner should call it when the view goes away.
 */
package vchat.contacts.match;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kevin.core.utils.DateUtil;

import vchat.common.entity.response.MatchData;
import vchat.common.manager.MatchManager;
import vchat.contacts.R;

/**
 * The page after the users of a batch: counts down, once a second, to the time the next batch can
 * be fetched, and tells the callback when that time has come.
 */
public class MatchLastView extends FrameLayout {

    /**
     * Called once a countdown run finds no time left; a later setData starts a new run that can
     * call it again.
     */
    public interface CallBack {
        void onTimeUp();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView countDownView;
    private MatchData data;
    private CallBack callBack;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (data == null) {
                return;
            }
            long left = data.getNextTime() - data.getCurTime();
            if (left <= 0) {
                countDownView.setText(DateUtil.formatDuration(0));
                if (callBack != null) {
                    callBack.onTimeUp();
                }
                return;
            }
            // Divides by 1000, rounding up: 1500 left gives (1500 + 999) / 1000 = 2, and 1000
            // gives 1, so 0 appears only once left is 0 or below.
            countDownView.setText(DateUtil.formatDuration((left + 999) / 1000));
            handler.postDelayed(this, 1000);
        }
    };

    public MatchLastView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView hint = new TextView(context);
        hint.setText(R.string.match_next_batch_hint);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        hint.setTextColor(0xFF999999);
        countDownView = new TextView(context);
        countDownView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        countDownView.setTextColor(0xFF212121);
        column.addView(hint);
        column.addView(countDownView);
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /** The batch now shown: it becomes the match screen's current batch and the count restarts. */
    public void setData(MatchData data) {
        this.data = data;
        MatchManager.getInstance().refresh(data);
        // Cancels any pending tick first so that two chains never run side by side; the direct run
        // shows the new value without a one-second wait.
        handler.removeCallbacks(tick);
        tick.run();
    }

    /**
     * Clearing data makes any tick that still runs return at once without posting again.
     */
    public void destroy() {
        handler.removeCallbacks(tick);
        data = null;
    }
}
