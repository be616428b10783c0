package vchat.common.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A short message in the middle of the screen, shown for the given time (ms).
 */
public class FaceToast {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(Context context, String text, long durationMs) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        Context app = context.getApplicationContext();
        MAIN.post(() -> {
            Toast toast = Toast.makeText(app, text, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            MAIN.postDelayed(toast::cancel, durationMs);
        });
    }
}
