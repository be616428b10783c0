/*
 * Shows a level as "Lv.N" on a filled, rounded badge in white 10sp text. The view starts GONE, and
 * setMeLevel shows it only for a level above 0.
 */
package vchat.common.widget.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A user's level as a small badge ("Lv.3"); hidden until a level above 0 is set.
 */
public class MyLevelView extends AppCompatTextView {

    public MyLevelView(Context context) {
        this(context, null);
    }

    public MyLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        // Horizontal padding is 6dp converted to pixels, so a density of 2 gives 12 px on each
        // side.
        int padH = (int) (6 * getResources().getDisplayMetrics().density);
        setPadding(padH, 0, padH, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        bg.setColor(0xFFFFA825);
        setBackground(bg);
        setVisibility(GONE);
    }

    public void setMeLevel(int level) {
        if (level > 0) {
            setText("Lv." + level);
            setVisibility(VISIBLE);
        } else {
            // The old text is left in place; it cannot be seen while the view is GONE.
            setVisibility(GONE);
        }
    }
}
