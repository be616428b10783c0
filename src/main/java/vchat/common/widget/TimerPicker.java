package vchat.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.jaaksi.pickerview.adapter.WheelAdapter;
import org.jaaksi.pickerview.picker.BasePicker;
import org.jaaksi.pickerview.widget.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A date picker made of year, month and day wheels (the type is a mask of 1 year, 2 month,
 * 4 day). The wheels only offer dates inside the range, and the days follow the month picked.
 * Shown inside a container view when one is set, else in a dialog; {@link #confirm()} (or the
 * dialog's OK) hands the picked date to the OnTimeSelectListener.
 */
public class TimerPicker {

    private static final int TYPE_YEAR = 1;
    private static final int TYPE_MONTH = 2;
    private static final int TYPE_DAY = 4;

    public interface OnTimeSelectListener {
        void onTimeSelect(TimerPicker picker, Date date);
    }

    /** Text of a row: type is the wheel (1 year, 2 month, 4 day), value the number it holds. */
    public interface Formatter {
        CharSequence format(TimerPicker picker, int type, int position, long value);
    }

    private final Context context;
    private final OnTimeSelectListener listener;
    private final ViewGroup containerView;
    private final Formatter formatter;
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private final LinearLayout rootView;
    private final List<PickerView<Integer>> wheels = new ArrayList<>();
    private final List<Integer> wheelTypes = new ArrayList<>();
    private int year;
    private int month;
    private int day;

    private TimerPicker(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        containerView = builder.containerView;
        formatter = builder.formatter;
        start.setTimeInMillis(Math.min(builder.startMillis, builder.endMillis));
        end.setTimeInMillis(Math.max(builder.startMillis, builder.endMillis));
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.HORIZONTAL);
        for (int type : new int[]{TYPE_YEAR, TYPE_MONTH, TYPE_DAY}) {
            if ((builder.type & type) != 0) {
                addWheel(type, builder.interceptor);
            }
        }
        setSelectedDate(end.getTimeInMillis());
    }

    private void addWheel(int type, BasePicker.Interceptor interceptor) {
        PickerView<Integer> wheel = new PickerView<>(context);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (interceptor != null) {
            interceptor.intercept(wheel, params);
        }
        wheel.setFormatter((view, position, text) -> {
            int value = ((NumberAdapter) view.getAdapter()).getItem(position);
            return formatter != null ? formatter.format(this, type, position, value) : text;
        });
        wheel.setOnSelectedListener((view, position) -> {
            int value = ((NumberAdapter) view.getAdapter()).getItem(position);
            if (type == TYPE_YEAR) {
                year = value;
            } else if (type == TYPE_MONTH) {
                month = value;
            } else {
                day = value;
            }
            refreshWheels();
        });
        rootView.addView(wheel, params);
        wheels.add(wheel);
        wheelTypes.add(type);
    }

    /** Picks the date of the given time, moved into the range when it lies outside. */
    public void setSelectedDate(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Math.max(start.getTimeInMillis(), Math.min(end.getTimeInMillis(), millis)));
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        refreshWheels();
    }

    private Date getSelectedDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    public void show() {
        if (containerView != null) {
            if (rootView.getParent() == null) {
                containerView.addView(rootView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return;
        }
        if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        new AlertDialog.Builder(context)
                .setView(rootView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> confirm())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Hands the picked date to the OnTimeSelectListener. */
    public void confirm() {
        if (listener != null) {
            listener.onTimeSelect(this, getSelectedDate());
        }
    }

    /**
     * Clamps the picked year, month and day to the range and the month's length, and gives each
     * wheel the values it may offer now.
     */
    private void refreshWheels() {
        int startYear = start.get(Calendar.YEAR);
        int endYear = end.get(Calendar.YEAR);
        year = clamp(year, startYear, endYear);
        int minMonth = year == startYear ? start.get(Calendar.MONTH) + 1 : 1;
        int maxMonth = year == endYear ? end.get(Calendar.MONTH) + 1 : 12;
        month = clamp(month, minMonth, maxMonth);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        int minDay = year == startYear && month == start.get(Calendar.MONTH) + 1
                ? start.get(Calendar.DAY_OF_MONTH) : 1;
        int maxDay = year == endYear && month == end.get(Calendar.MONTH) + 1
                ? end.get(Calendar.DAY_OF_MONTH) : c.getActualMaximum(Calendar.DAY_OF_MONTH);
        day = clamp(day, minDay, maxDay);

        for (int i = 0; i < wheels.size(); i++) {
            int type = wheelTypes.get(i);
            if (type == TYPE_YEAR) {
                setWheel(wheels.get(i), startYear, endYear, year);
            } else if (type == TYPE_MONTH) {
                setWheel(wheels.get(i), minMonth, maxMonth, month);
            } else {
                setWheel(wheels.get(i), minDay, maxDay, day);
            }
        }
    }

    private static void setWheel(PickerView<Integer> wheel, int min, int max, int value) {
        wheel.setAdapter(new NumberAdapter(min, max));
        wheel.setSelectedPosition(value - min);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The whole numbers from min to max. */
    private static class NumberAdapter implements WheelAdapter<Integer> {
        private final int min;
        private final int max;

        NumberAdapter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public int getItemCount() {
            return max - min + 1;
        }

        @Override
        public Integer getItem(int index) {
            return min + index;
        }
    }

    public static class Builder {
        private final Context context;
        private final int type;
        private final OnTimeSelectListener listener;
        private ViewGroup containerView;
        private Formatter formatter;
        private BasePicker.Interceptor interceptor;
        private long startMillis = 0;
        private long endMillis = System.currentTimeMillis();

        /** @param type a mask of 1 year, 2 month, 4 day wheels */
        public Builder(Context context, int type, OnTimeSelectListener listener) {
            this.context = context;
            this.type = type;
            this.listener = listener;
        }

        /** The picker is laid inside this view instead of a dialog. */
        public Builder setContainerView(ViewGroup containerView) {
            this.containerView = containerView;
            return this;
        }

        public Builder setFormatter(Formatter formatter) {
            this.formatter = formatter;
            return this;
        }

        /** First and last selectable time, in epoch milliseconds. */
        public Builder setRangeDate(long startMillis, long endMillis) {
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            return this;
        }

        /** Lets the caller style each wheel and its layout params before it is added. */
        public Builder setInterceptor(BasePicker.Interceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        public TimerPicker create() {
            return new TimerPicker(this);
        }
    }
}
