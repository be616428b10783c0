package vchat.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import vchat.common.R;
import vchat.common.greendao.user.User;
import vchat.common.manager.UserManager;

/**
 * The "pull new" offer: a picture and a call button for a free video call with the callee (the
 * user who invited this one, when known). The call button runs the caller's listener, then closes
 * the dialog.
 */
public class PullNewDialog extends Dialog {

    /** Preference key, per user, set once the dialog has been shown on its own the first time. */
    public static String getKeyShowFirst() {
        // Built from the current user's id, so each account gets its own key.
        return "pull_new_show_first_" + UserManager.getInstance().getUser().userId;
    }

    public PullNewDialog(@NonNull Context context, int imageRes, @Nullable User callee,
                         @NonNull View.OnClickListener onCallClick) {
        super(context);
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pull_new);
        Window window = getWindow();
        if (window != null) {
            // The default dialog frame is replaced by a transparent one, so only the layout's own
            // drawing shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView image = findViewById(R.id.pull_new_image);
        image.setImageResource(imageRes);

        TextView name = findViewById(R.id.pull_new_name);
        // The name line is hidden when there is no callee or the nickname is null or empty.
        if (callee != null && !TextUtils.isEmpty(callee.getNickname())) {
            name.setText(callee.getNickname());
            name.setVisibility(View.VISIBLE);
        } else {
            name.setVisibility(View.GONE);
        }

        findViewById(R.id.pull_new_call).setOnClickListener(v -> {
            // The listener runs while the dialog is still showing; it is closed right after.
            onCallClick.onClick(v);
            dismiss();
        });
        findViewById(R.id.pull_new_close).setOnClickListener(v -> dismiss());
    }
}
