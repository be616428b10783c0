package vchat.common.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.kevin.core.utils.DensityUtil;

import vchat.common.R;
import vchat.common.entity.response.DrawVideoInfo;

/**
 * The lucky wheel: eight prize cells around a "Spin" button. Spin asks the listener to draw
 * (action 0); the result (showDrawResult) runs the light round the cells to the slot won, then
 * reports action 1 with the free calls won, or action 2 when nothing was won. A failed draw
 * (showDrawError) shows why and lets the user spin again.
 */
public class TurnTableDialog extends BaseDialog {

    public interface ClickListener {
        /** code 0: draw; 1: won param free video calls; 2: won nothing. */
        void onAction(int code, int param);
    }

    /**
     * Codes passed to ClickListener.onAction. ACTION_DRAW always has param 0, ACTION_WON has the
     * number of free calls, and ACTION_NOTHING has 0.
     */
    public static final int ACTION_DRAW = 0;
    public static final int ACTION_WON = 1;
    public static final int ACTION_NOTHING = 2;

    /** The outer cells of the 3x3 grid, clockwise from the top left, as grid positions. */
    private static final int[] RING = {0, 1, 2, 5, 8, 7, 6, 3};
    /**
     * Time per light step. For index 5 there are 3 * 8 + 5 = 29 steps, so the last one fires at 29
     * * 60 = 1740 ms.
     */
    private static final int STEP_MS = 60;
    /** Full rounds the light runs before it stops on the slot won. */
    private static final int ROUNDS = 3;

    private final ClickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Indexed in ring order, so cells[i] is the cell at grid position RING[i], not at position i.
     */
    private final TextView[] cells = new TextView[RING.length];
    private final Button spin;
    private final TextView result;
    /**
     * True from a spin click until the run ends or a draw error comes. While it is true, further
     * clicks are ignored.
     */
    private boolean spinning;

    public TurnTableDialog(@NonNull Context context, ClickListener listener) {
        super(context);
        this.listener = listener;
        int pad = DensityUtil.dip2px(context, 16);
        int cellSize = DensityUtil.dip2px(context, 72);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText(R.string.home_turntable_title);
        title.setTextSize(18);
        title.setTextColor(0xFF212121);
        root.addView(title);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        grid.setRowCount(3);
        spin = new Button(context);
        spin.setText(R.string.home_turntable_draw);
        spin.setOnClickListener(v -> onSpin());
        // Position 4 is the middle of the 3x3 grid and holds the spin button, so only the eight
        // ring cells get a TextView.
        for (int pos = 0; pos < 9; pos++) {
            if (pos == 4) {
                grid.addView(spin, cellParams(cellSize, pos));
                continue;
            }
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setText("?");
            cell.setBackgroundColor(0xFFF0F0F0);
            grid.addView(cell, cellParams(cellSize, pos));
            // Stores the cell under its ring index so that light() and finishDraw() can address it
            // by slot.
            for (int i = 0; i < RING.length; i++) {
                if (RING[i] == pos) {
                    cells[i] = cell;
                }
            }
        }
        root.addView(grid);
        result = new TextView(context);
        result.setGravity(Gravity.CENTER);
        result.setPadding(0, pad / 2, 0, 0);
        root.addView(result);
        setContentView(root);
        // Pending light steps are dropped on dismiss, so none runs after the dialog is closed.
        setOnDismissListener(d -> handler.removeCallbacksAndMessages(null));
    }

    private static GridLayout.LayoutParams cellParams(int size, int pos) {
        // Row is pos / 3 and column is pos % 3, e.g. position 5 is row 1, column 2.
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(pos / 3), GridLayout.spec(pos % 3));
        lp.width = size;
        lp.height = size;
        // These margins are raw pixels, not dp.
        lp.setMargins(4, 4, 4, 4);
        return lp;
    }

    private void onSpin() {
        if (spinning) {
            return;
        }
        spinning = true;
        // Disabled until finishDraw or showDrawError enables it again.
        spin.setEnabled(false);
        result.setText("");
        if (listener != null) {
            listener.onAction(ACTION_DRAW, 0);
        }
    }

    /** Runs the light to the slot of info and then reports what was won. */
    public void showDrawResult(DrawVideoInfo info) {
        // A null result is handled as a failed draw, shown with code 0.
        if (info == null) {
            showDrawError(null);
            return;
        }
        // floorMod keeps any index inside 0..7, e.g. -1 becomes 7 and 10 becomes 2.
        int target = Math.floorMod(info.index, RING.length);
        // Full rounds are whole multiples of 8, so the last step, taken modulo 8, lands exactly on
        // target.
        int steps = ROUNDS * RING.length + target;
        // The bound is inclusive, so step 0 lights slot 0 at once and the final step lights the
        // target.
        for (int step = 0; step <= steps; step++) {
            final int lit = step % RING.length;
            final boolean last = step == steps;
            handler.postDelayed(() -> {
                light(lit);
                if (last) {
                    // Only the final step reports the result, so the listener hears once per draw.
                    finishDraw(info, lit);
                }
            }, (long) step * STEP_MS);
        }
    }

    private void light(int lit) {
        for (int i = 0; i < cells.length; i++) {
            cells[i].setBackgroundColor(i == lit ? 0xFFFFC107 : 0xFFF0F0F0);
        }
    }

    private void finishDraw(DrawVideoInfo info, int slot) {
        spinning = false;
        spin.setEnabled(true);
        if (info.win_free_video_times > 0) {
            // The won cell keeps its "+N" text on later spins; onSpin clears only the result line.
            cells[slot].setText("+" + info.win_free_video_times);
            result.setText(getContext().getString(R.string.home_turntable_won, info.win_free_video_times));
            if (listener != null) {
                listener.onAction(ACTION_WON, info.win_free_video_times);
            }
        } else {
            result.setText(R.string.home_turntable_lost);
            if (listener != null) {
                listener.onAction(ACTION_NOTHING, 0);
            }
        }
    }

    /** The draw failed with code (null when unknown); the user may spin again. */
    public void showDrawError(Integer code) {
        // Touches views directly, so call it on the main thread. It drops any light run still
        // queued, so a run cut short reports neither ACTION_WON nor ACTION_NOTHING.
        handler.removeCallbacksAndMessages(null);
        spinning = false;
        spin.setEnabled(true);
        // A null code is shown as 0.
        result.setText(getContext().getString(R.string.home_turntable_error, code == null ? 0 : code));
    }

    public void close() {
        dismiss();
    }
}
