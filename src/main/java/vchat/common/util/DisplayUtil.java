package vchat.common.util;

import android.content.Context;

/**
 * Screen unit conversions.
 */
public class DisplayUtil {

    /** dp to whole pixels of the context's screen, rounded. */
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds half up for positive values. For example, 3 dp at density 2.625 is
        // 7.875, which gives 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
