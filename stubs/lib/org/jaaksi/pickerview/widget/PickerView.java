/* Stand-in for jaaksi pickerview 2.x (not served): PickerView, only the styling members the app
 * calls. It measures to visibleItemCount rows of itemSize dp and draws the center decoration
 * around the middle row; the data and selection members are not called by the app. */
package org.jaaksi.pickerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

public class PickerView<T> extends View {

    private int visibleItemCount = 5;
    private int itemSizeDp = 50;
    private int outTextSizeDp = 18;
    private int centerTextSizeDp = 22;
    private int centerColor;
    private int outColor;
    private DefaultCenterDecoration centerDecoration;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Rows shown at once; an even count is made odd so one row sits in the middle. */
    public void setVisibleItemCount(int visibleItemCount) {
        this.visibleItemCount = visibleItemCount % 2 == 0 ? visibleItemCount + 1 : visibleItemCount;
        requestLayout();
    }

    /** Row height in dp. */
    public void setItemSize(int itemSize) {
        this.itemSizeDp = itemSize;
        requestLayout();
    }

    /** Text sizes in dp of the other rows and of the selected row. */
    public void setTextSize(int minText, int maxText) {
        this.outTextSizeDp = minText;
        this.centerTextSizeDp = maxText;
        invalidate();
    }

    public void setColor(@ColorInt int centerColor, @ColorInt int outColor) {
        this.centerColor = centerColor;
        this.outColor = outColor;
        invalidate();
    }

    public void setCenterDecoration(DefaultCenterDecoration centerDecoration) {
        this.centerDecoration = centerDecoration;
        invalidate();
    }

    private int itemSizePx() {
        return Math.round(itemSizeDp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(itemSizePx() * visibleItemCount, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (centerDecoration != null) {
            int item = itemSizePx();
            int top = (getHeight() - item) / 2;
            centerDecoration.drawIndicator(canvas, 0, top, getWidth(), top + item);
        }
    }
}
