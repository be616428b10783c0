/* Stand-in for jaaksi pickerview 2.x (not served): DefaultCenterDecoration, the two lines drawn
 * around the selected row of a PickerView. */
package org.jaaksi.pickerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.ColorInt;

/**
 * This stub offers only setLineColor; the library's class also has setters for the line width,
 * margin and a drawable.
 */
public class DefaultCenterDecoration {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DefaultCenterDecoration(Context context) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.BLUE);
    }

    public DefaultCenterDecoration setLineColor(@ColorInt int lineColor) {
        paint.setColor(lineColor);
        return this;
    }

    void drawIndicator(Canvas canvas, int left, int top, int right, int bottom) {
        if (paint.getColor() == Color.TRANSPARENT) {
            return;
        }
        canvas.drawLine(left, top, right, top, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
    }
}
