/*
 * A circular or pill-shaped red count badge, styled entirely in code, so no layout attributes are
 * needed. It starts hidden, and setNumber both fills in the text and decides whether the badge
 * takes up space.
 */
package vchat.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A red badge with a count: hidden at 0, "99+" above 99.
 */
public class UnreadTextView extends AppCompatTextView {

    public UnreadTextView(Context context) {
        this(context, null);
    }

    public UnreadTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFF3B30);
        // A radius of 9dp is half of the 18dp minimum size, so a one-digit badge is a circle and a
        // wider one gets rounded ends.
        background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics()));
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        // At density 2 this gives a minimum of 36px and a side padding of 9px.
        int minSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));
        setMinWidth(minSize);
        setMinHeight(minSize);
        int padding = minSize / 4;
        setPadding(padding, 0, padding, 0);
        // This makes a new badge stay GONE until a positive count is set.
        setNumber(0);
    }

    public void setNumber(int number) {
        // Negative counts hide the badge the same way zero does.
        if (number <= 0) {
            setText("");
            setVisibility(GONE);
        } else {
            // For example, 7 shows "7", 99 shows "99", and 150 shows "99+".
            setText(number > 99 ? "99+" : String.valueOf(number));
            setVisibility(VISIBLE);
        }
    }
}
