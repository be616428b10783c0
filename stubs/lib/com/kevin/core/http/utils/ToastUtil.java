/* Stand-in for the maker's in-house library com.kevin.core (not served): ToastUtil shows a short
 * toast, on the main thread whichever thread calls it. */
package com.kevin.core.http.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.kevin.core.app.KlCore;

public final class ToastUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastUtil() {
    }

    public static void show(String text) {
        show(KlCore.getApplicationContext(), text);
    }

    public static void showToast(String text) {
        show(KlCore.getApplicationContext(), text);
    }

    public static void show(Context context, String text) {
        if (context == null || text == null) {
            return;
        }
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        } else {
            MAIN.post(() -> Toast.makeText(app, text, Toast.LENGTH_SHORT).show());
        }
    }
}
