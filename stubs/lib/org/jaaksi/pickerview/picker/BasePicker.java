/* Stand-in for jaaksi pickerview 2.x (not served): only BasePicker.Interceptor, the hook that
 * lets the caller style each PickerView a picker creates. */
package org.jaaksi.pickerview.picker;

import android.widget.LinearLayout;

import org.jaaksi.pickerview.widget.PickerView;

public abstract class BasePicker {

    public interface Interceptor {
        void intercept(PickerView pickerView, LinearLayout.LayoutParams params);
    }
}
