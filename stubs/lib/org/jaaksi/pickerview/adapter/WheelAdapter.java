/* Stand-in for jaaksi pickerview 2.x (not served): WheelAdapter, the data source of a PickerView
 * (used by vchat.common.widget.TimerPicker). */
package org.jaaksi.pickerview.adapter;

public interface WheelAdapter<T> {
    int getItemCount();

    T getItem(int index);
}
