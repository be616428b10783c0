package vchat.common.widget;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.kevin.core.app.KlCore;

/**
 * The app's toast; it may be called from any thread and shows on the main thread.
 */
public class CommonToast {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(String text) {
        show(text, Gravity.BOTTOM);
    }

    public static void showRes(int resId) {
        show(KlCore.getContext().getString(resId));
    }

    public static void showCenter(String text) {
        show(text, Gravity.CENTER);
    }

    private static void show(String text, int gravity) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        MAIN.post(() -> {
            Toast toast = Toast.makeText(KlCore.getContext(), text, Toast.LENGTH_SHORT);
            if (gravity == Gravity.CENTER) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            toast.show();
        });
    }
}
