package vchat.faceme.message.room.game.adventure;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kevin.core.http.net.ServerTimeManager;

import vchat.common.voice.Adventure;
import vchat.faceme.message.R;

/**
 * A running truth-or-dare round: the question, the user who started it and the seconds left. When
 * the time is up the callback hears whether the round is over by the server clock (present) or
 * only by this device's clock; the owner may also end the round early.
 */
public class AdventureGameAnswerView extends LinearLayout {

    public interface CallBack {
        void onFinish(boolean present);
    }

    private final TextView questionText;
    private final TextView timeText;
    private final Button endButton;
    private long endAt;
    private Adventure adventure;
    private CallBack callBack;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endAt - System.currentTimeMillis();
            if (left <= 0) {
                finish(ServerTimeManager.getInstance().getServerTime() >= adventure.getEndTime() * 1000L);
                return;
            }
            timeText.setText(getContext().getString(R.string.adventure_time_left, (left + 999) / 1000));
            postDelayed(this, 1000);
        }
    };

    public AdventureGameAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(0xCC000000);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        questionText = new TextView(context);
        questionText.setTextColor(0xFFFFFFFF);
        questionText.setTextSize(16);
        timeText = new TextView(context);
        timeText.setTextColor(0xFFFFD54F);
        endButton = new Button(context);
        endButton.setText(R.string.adventure_end);
        addView(questionText);
        addView(timeText);
        addView(endButton);
    }

    /** countdown: milliseconds left; owner: the room owner, who may end the round. */
    public void start(long countdown, Adventure adventure, boolean owner, CallBack callBack) {
        removeCallbacks(tick);
        this.adventure = adventure;
        this.callBack = callBack;
        this.endAt = System.currentTimeMillis() + countdown;
        String starter = adventure.getUser() != null ? adventure.getUser().getNickname() : "";
        questionText.setText(getContext().getString(R.string.adventure_question, starter,
                adventure.getQuestion() != null ? adventure.getQuestion() : ""));
        endButton.setVisibility(owner ? VISIBLE : GONE);
        endButton.setOnClickListener(v -> finish(true));
        post(tick);
    }

    private void finish(boolean present) {
        removeCallbacks(tick);
        if (callBack != null) {
            CallBack c = callBack;
            callBack = null;
            c.onFinish(present);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
