/*
 * A reusable confirm dialog with an inflated layout and a transparent window. Its title and
 * content are shown only once they are set to non-empty text. Each button starts with a plain
 * dismiss handler, which the button setters replace.
 */
package vchat.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import vchat.common.R;

/**
 * A plain title, content, cancel and confirm dialog configured by setters. The cancel button
 * closes the dialog before its listener runs; the confirm listener decides itself whether to
 * dismiss.
 */
public class CommonDialog extends Dialog {

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void cancel();
    }

    private final TextView titleView;
    private final TextView contentView;
    private final TextView confirmButton;
    private final TextView cancelButton;

    public CommonDialog(@NonNull Context context) {
        super(context);
        // Android requires window features to be requested before setContentView, so this call
        // must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);
        Window window = getWindow();
        if (window != null) {
            // Making the window background transparent lets the layout's own background shape show
            // without the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        titleView = findViewById(R.id.common_dialog_title);
        contentView = findViewById(R.id.common_dialog_content);
        confirmButton = findViewById(R.id.common_dialog_confirm);
        cancelButton = findViewById(R.id.common_dialog_cancel);
        titleView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        // These default handlers let a dialog with no button setters still close from either
        // button.
        confirmButton.setOnClickListener(v -> dismiss());
        cancelButton.setOnClickListener(v -> dismiss());
    }

    @Override
    public void setTitle(CharSequence title) {
        // Passing null or "" hides the title row entirely.
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setContent(String content) {
        contentView.setText(content);
        contentView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
    }

    /** A null text keeps the default "OK". */
    public void setConfirmButton(String text, ConfirmListener listener) {
        if (text != null) {
            confirmButton.setText(text);
        }
        // This replaces the default handler. With a listener given, clicking only calls onConfirm,
        // and the dialog stays open unless the listener dismisses it. With null, the click just
        // dismisses.
        confirmButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm();
            } else {
                dismiss();
            }
        });
    }

    /** A null text keeps the default "Cancel". */
    public void setCancelButton(String text, CancelListener listener) {
        if (text != null) {
            cancelButton.setText(text);
        }
        // This replaces the default handler. With a null listener, the button only closes the
        // dialog.
        cancelButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.cancel();
            }
        });
    }
}
