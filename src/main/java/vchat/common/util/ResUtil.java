package vchat.common.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Reads resources for views drawn in code.
 */
public class ResUtil {

    public static int getColor(Context context, int colorRes) {
        // ContextCompat resolves the colour against the context's theme on versions that support
        // themed colours.
        return ContextCompat.getColor(context, colorRes);
    }
}
