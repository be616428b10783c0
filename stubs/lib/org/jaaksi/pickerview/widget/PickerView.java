/* Stand-in for jaaksi pickerview 2.x (not served): PickerView, a vertical wheel of rows. It
 * measures to visibleItemCount rows of itemSize dp, draws the adapter's items (through the
 * Formatter) with the selected one in the middle row between the center decoration's lines, and
 * follows a vertical drag: on release it settles on the nearest row and tells the
 * OnSelectedListener when the selection changed. No fling and no circular scrolling. */
package org.jaaksi.pickerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.ColorInt;

import org.jaaksi.pickerview.adapter.WheelAdapter;

public class PickerView<T> extends View {

    public interface OnSelectedListener {
        void onSelected(PickerView pickerView, int position);
    }

    public interface Formatter {
        CharSequence format(PickerView pickerView, int position, CharSequence charSequence);
    }

    private int visibleItemCount = 5;
    private int itemSizeDp = 50;
    private int outTextSizeDp = 18;
    private int centerTextSizeDp = 22;
    private int centerColor = Color.BLACK;
    private int outColor = Color.GRAY;
    private DefaultCenterDecoration centerDecoration;

    private WheelAdapter<? extends T> adapter;
    private int selected;
    private OnSelectedListener onSelectedListener;
    private Formatter formatter;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float moveLength;
    private float lastY;
    private int selectedAtDown;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setTextAlign(Paint.Align.CENTER);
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

    /** Sets the rows; the selection is kept inside the new range. */
    public void setAdapter(WheelAdapter<? extends T> adapter) {
        this.adapter = adapter;
        int count = itemCount();
        if (selected >= count) {
            selected = Math.max(0, count - 1);
        }
        moveLength = 0;
        invalidate();
    }

    public WheelAdapter<? extends T> getAdapter() {
        return adapter;
    }

    public void setSelectedPosition(int position) {
        int count = itemCount();
        selected = count == 0 ? 0 : Math.max(0, Math.min(position, count - 1));
        moveLength = 0;
        invalidate();
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    private int itemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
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
        int item = itemSizePx();
        int top = (getHeight() - item) / 2;
        if (centerDecoration != null) {
            centerDecoration.drawIndicator(canvas, 0, top, getWidth(), top + item);
        }
        int count = itemCount();
        float density = getResources().getDisplayMetrics().density;
        int half = visibleItemCount / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int position = selected + i;
            if (position < 0 || position >= count) {
                continue;
            }
            float rowTop = top + i * item + moveLength;
            boolean center = Math.abs(rowTop - top) < item / 2f;
            textPaint.setTextSize((center ? centerTextSizeDp : outTextSizeDp) * density);
            textPaint.setColor(center ? centerColor : outColor);
            CharSequence text = String.valueOf(adapter.getItem(position));
            if (formatter != null) {
                text = formatter.format(this, position, text);
            }
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float baseline = rowTop + item / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(text == null ? "" : text.toString(), getWidth() / 2f, baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = itemCount();
        if (count == 0) {
            return false;
        }
        int item = itemSizePx();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                selectedAtDown = selected;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                moveLength += event.getY() - lastY;
                lastY = event.getY();
                while (moveLength >= item && selected > 0) {
                    selected--;
                    moveLength -= item;
                }
                while (moveLength <= -item && selected < count - 1) {
                    selected++;
                    moveLength += item;
                }
                // no rows beyond either end
                if ((selected == 0 && moveLength > 0) || (selected == count - 1 && moveLength < 0)) {
                    moveLength = Math.max(-item / 2f, Math.min(item / 2f, moveLength));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (moveLength > item / 2f && selected > 0) {
                    selected--;
                } else if (moveLength < -item / 2f && selected < count - 1) {
                    selected++;
                }
                // The wheel snaps to the chosen row at once, whereas the library scrolls it into
                // place with an animation.
                moveLength = 0;
                invalidate();
                if (selected != selectedAtDown && onSelectedListener != null) {
                    onSelectedListener.onSelected(this, selected);
                }
                return true;
            default:
                return true;
        }
    }
}
