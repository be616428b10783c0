/* Stand-in for the maker's in-house library com.kevin.core (not served): KlLoader shows one modal
 * loading dialog (a spinner with an optional text) over an activity and hides it again. */
package com.kevin.core.http.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class KlLoader {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Dialog dialog;

    private KlLoader() {
    }

    public static void show(Context context) {
        show(context, null);
    }

    public static void showLoading(Context context) {
        show(context, null);
    }

    public static void show(Context context, String text) {
        runOnMain(() -> {
            Activity activity = findActivity(context);
            if (activity == null || activity.isFinishing()) {
                return;
            }
            hide();
            Dialog d = new Dialog(activity);
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
            box.setPadding(pad, pad, pad, pad);
            box.addView(new ProgressBar(activity));
            if (text != null && !text.isEmpty()) {
                TextView tv = new TextView(activity);
                tv.setText(text);
                tv.setTextColor(Color.WHITE);
                box.addView(tv);
            }
            d.setContentView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (d.getWindow() != null) {
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);
            dialog = d;
            d.show();
        });
    }

    public static void dismiss() {
        runOnMain(KlLoader::hide);
    }

    public static void stopLoading() {
        runOnMain(KlLoader::hide);
    }

    private static void hide() {
        Dialog d = dialog;
        dialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (RuntimeException ignored) {
                // the window's activity is already gone
            }
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }
}
