/* Stand-in for the maker's in-house library com.kevin.core (not served): DensityUtil converts dp
 * to pixels and gives the screen width. */
package com.kevin.core.utils;

import android.content.Context;
import android.content.res.Resources;

import com.kevin.core.app.KlCore;

public final class DensityUtil {

    private DensityUtil() {
    }

    public static int dip2px(Context context, float dp) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return (int) (dp * res.getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int getScreenWidth() {
        Context c = KlCore.getContext();
        Resources res = c != null ? c.getResources() : Resources.getSystem();
        return res.getDisplayMetrics().widthPixels;
    }
}
