/* Stand-in for NewbieGuide (not served): one guide page, a layout shown over the activity on a
 * background color. */
package com.app.hubert.guide.model;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;

import com.app.hubert.guide.listener.OnLayoutInflatedListener;

public class GuidePage {

    private int layoutResId;
    private int[] clickToDismissIds;
    private int backgroundColor;
    private OnLayoutInflatedListener onLayoutInflatedListener;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    /** ids: views in the layout whose click moves to the next page. */
    public GuidePage setLayoutRes(@LayoutRes int resId, int... ids) {
        this.layoutResId = resId;
        this.clickToDismissIds = ids;
        return this;
    }

    public GuidePage setBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public GuidePage setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.onLayoutInflatedListener = listener;
        return this;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public int[] getClickToDismissIds() {
        return clickToDismissIds;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public OnLayoutInflatedListener getOnLayoutInflatedListener() {
        return onLayoutInflatedListener;
    }
}
