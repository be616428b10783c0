/*
 * Runs the recording through its own touch handling and a self-reposting tick. ACTION_DOWN records
 * the start time and calls the listener, then starts the tick unless the listener called
 * resetRecord during onPress or onStart. The tick refreshes the hint every 200 ms and calls end
 * once the maximum time has passed. ACTION_UP and ACTION_CANCEL also call end, which stops the
 * tick, removes the hint and reports at most one outcome. The hint view is created once and
 * reattached to the root given to setup on each recording.
 */
package vchat.faceme.message.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Hold-to-talk button of a chat. Pressing starts a recording (onPress, then onStart) and shows a
 * hint over the chat; sliding the finger up past the cancel distance arms a cancel; releasing
 * ends it with onCancel (armed), onTooShort (under the minimum time) or onFinish. Reaching the
 * maximum time finishes the recording by itself.
 */
public class VoiceView extends AppCompatTextView {

    public interface RecordListener {
        void onTooShort();

        void onFinish();

        void onStart();

        void onCancel();

        void onPress();
    }

    private RecordListener recordListener;
    private ViewGroup overlayParent;
    private TextView overlay;
    private int cancelDistance;
    /**
     * Both limits are in seconds. A release before minRecordSeconds * 1000 ms ends as onTooShort.
     * Unlike the maximum, any value is accepted here; 0 or less lets every release that is not
     * reset or cancelled finish.
     */
    private int minRecordSeconds = 1;
    private int maxRecordSeconds = 60;

    /**
     * True from ACTION_DOWN until end runs, so an UP or CANCEL arriving after end is ignored.
     */
    private boolean recording;
    private boolean cancelArmed;
    /** Set by resetRecord: the press was refused (no permission), so no hint is shown for it. */
    private boolean pressReset;
    /**
     * Wall-clock start time in ms, set by ACTION_DOWN and again by resetRecord.
     */
    private long startTime;
    private float downY;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick still queued after end stops here instead of redrawing the hint.
            if (!recording) {
                return;
            }
            long elapsed = System.currentTimeMillis() - startTime;
            // With the default 60 s, the first tick at or after 60 000 ms ends the recording
            // through end(false), which reports onFinish unless the minimum exceeds the maximum.
            if (elapsed >= maxRecordSeconds * 1000L) {
                end(false);
                return;
            }
            showOverlay();
            // The tick reposts itself about every 200 ms, so the time shown and the stop at the
            // maximum lag by roughly that much at most.
            postDelayed(this, 200);
        }
    };

    public VoiceView(Context context) {
        this(context, null);
    }

    public VoiceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setText("Hold to talk");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF212121);
    }

    public void setMinRecordTime(int seconds) {
        minRecordSeconds = seconds;
    }

    public void setMaxRecordTime(int seconds) {
        // Zero or negative values are ignored, so the previous maximum is kept.
        if (seconds > 0) {
            maxRecordSeconds = seconds;
        }
    }

    /**
     * The hint is shown in root while recording; cancelDistance is how far up (px) the finger
     * must slide to cancel. anchor is the bar this button sits in.
     */
    public void setup(Activity activity, ViewGroup root, int cancelDistance, View anchor) {
        // Without a root the hint is never shown, because showOverlay returns early while
        // overlayParent is null.
        this.overlayParent = root;
        this.cancelDistance = cancelDistance;
    }

    public void setRecordListener(RecordListener listener) {
        recordListener = listener;
    }

    /**
     * Drops the hint and counts the press from now; the finger is still followed, so its release
     * reports a (too short) end.
     */
    public void resetRecord() {
        // The tick must be stopped here; otherwise its next run would redraw the hint that was
        // just removed.
        removeCallbacks(tick);
        hideOverlay();
        cancelArmed = false;
        pressReset = true;
        // recording stays true, so the release still reaches end, which reports onTooShort because
        // pressReset is set.
        startTime = System.currentTimeMillis();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                // State is set before the listener is called, so a resetRecord made inside onPress
                // or onStart is seen by the check below.
                recording = true;
                cancelArmed = false;
                pressReset = false;
                startTime = System.currentTimeMillis();
                setPressed(true);
                if (recordListener != null) {
                    recordListener.onPress();
                    recordListener.onStart();
                }
                // pressReset being true here means the listener refused the press during its
                // callbacks; no tick starts, so no hint shows.
                if (recording && !pressReset) {
                    // Removing first keeps two ticks from running if an earlier one is still
                    // queued.
                    removeCallbacks(tick);
                    post(tick);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (recording && !pressReset) {
                    // Raw Y grows downward. The cancel is armed while the finger is more than
                    // cancelDistance px above where it went down, and sliding back disarms it. For
                    // example, with a press at 1500 and cancelDistance 200, the cancel is armed at
                    // 1290 but not at 1310.
                    cancelArmed = downY - event.getRawY() > cancelDistance;
                    showOverlay();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (recording) {
                    end(cancelArmed);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (recording) {
                    // A cancel from the system, such as a parent taking over the gesture, always
                    // ends as onCancel.
                    end(true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void end(boolean cancel) {
        recording = false;
        setPressed(false);
        removeCallbacks(tick);
        hideOverlay();
        long elapsed = System.currentTimeMillis() - startTime;
        // Without a listener, the state is still reset and the hint removed, but nothing is
        // reported.
        if (recordListener == null) {
            return;
        }
        if (cancel) {
            recordListener.onCancel();
        } else if (pressReset || elapsed < minRecordSeconds * 1000L) {
            recordListener.onTooShort();
        } else {
            recordListener.onFinish();
        }
    }

    private void showOverlay() {
        if (overlayParent == null) {
            return;
        }
        // The hint view is built once and reused; later recordings only attach and detach it.
        if (overlay == null) {
            overlay = new TextView(getContext());
            overlay.setTextColor(Color.WHITE);
            overlay.setGravity(Gravity.CENTER);
            int pad = (int) (16 * getResources().getDisplayMetrics().density);
            overlay.setPadding(pad, pad, pad, pad);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xB3000000);
            background.setCornerRadius(pad / 2f);
            overlay.setBackground(background);
        }
        // The hint is attached lazily, so it first appears on the first tick or move of a
        // recording.
        if (overlay.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            overlayParent.addView(overlay, wrapForParent(params));
        }
        // Whole seconds, truncated, so 2.9 s shows as 2.
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        overlay.setText(cancelArmed ? "Release to cancel" : seconds + "\"  Slide up to cancel");
    }

    private ViewGroup.LayoutParams wrapForParent(FrameLayout.LayoutParams params) {
        // A RelativeLayout root needs its own params with CENTER_IN_PARENT to centre the hint; any
        // other root gets FrameLayout params with centre gravity.
        if (overlayParent instanceof android.widget.RelativeLayout) {
            android.widget.RelativeLayout.LayoutParams rl = new android.widget.RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rl.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
            return rl;
        }
        return params;
    }

    private void hideOverlay() {
        // The hint is removed from whatever parent currently holds it, and nothing happens if it
        // is not attached.
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }
}
