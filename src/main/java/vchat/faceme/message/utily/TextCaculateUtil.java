package vchat.faceme.message.utily;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text measuring for tips that carry a user's nickname.
 */
public class TextCaculateUtil {
    private static final float MIN_TEXT_SIZE_SP = 10f;

    /**
     * Shrinks the view's text size (not below 10sp) until the longest line of content, or the
     * nickname alone, fits in maxWidth pixels. The view keeps its size when it already fits.
     */
    public static void fitText(TextView view, String nickname, String content, int maxWidth) {
        if (view == null || content == null || maxWidth <= 0) {
            return;
        }
        // Pixels per sp; the loop shrinks by 1 sp per step.
        float density = view.getResources().getDisplayMetrics().scaledDensity;
        // A copy, so trying sizes does not change the view's own paint.
        Paint paint = new Paint(view.getPaint());
        float size = view.getTextSize();
        float min = MIN_TEXT_SIZE_SP * density;
        // E.g. 16 sp at scaledDensity 2 is 32 px. Trial sizes go 30, 28, … down to 20 px (10 sp)
        // while the text is too wide.
        while (size > min && widest(paint, size, nickname, content) > maxWidth) {
            size -= density;
        }
        if (size != view.getTextSize()) {
            // A start that is not a whole number of sp can step below the floor: 15.5 sp ends at
            // 9.5 and is clamped to 10.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, min));
        }
    }

    private static float widest(Paint paint, float size, String nickname, String content) {
        paint.setTextSize(size);
        float widest = nickname == null ? 0 : paint.measureText(nickname);
        // Each line is measured on its own; empty content is one line of width 0.
        for (String line : content.split("\n")) {
            widest = Math.max(widest, paint.measureText(line));
        }
        return widest;
    }
}
