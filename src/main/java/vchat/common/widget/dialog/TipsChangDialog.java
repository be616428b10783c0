/*
 * Inflates the shared dialog_tips layout but hides its title, so only the content and the two
 * buttons show. The builder holds the content and the confirm listener. create passes the builder
 * itself to the private constructor, which reads it when wiring the buttons.
 */
package vchat.common.widget.dialog;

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
 * A yes/no question: the content text with a cancel and a confirm button, built with
 * {@link #builder()}. Cancel closes it; confirm runs the listener, which keeps the dialog open by
 * returning true.
 */
public class TipsChangDialog extends BaseDialog {

    public static TipsDialogBuilder builder() {
        return new TipsDialogBuilder();
    }

    /**
     * Private, so instances come only from TipsDialogBuilder.create.
     */
    private TipsChangDialog(@NonNull Context context, TipsDialogBuilder builder) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tips);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background, so only the layout's own shape is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView title = findViewById(R.id.tips_dialog_title);
        title.setVisibility(View.GONE);
        TextView content = findViewById(R.id.tips_dialog_content);
        content.setText(builder.content);
        // Null or empty content hides the text view, leaving just the buttons.
        content.setVisibility(TextUtils.isEmpty(builder.content) ? View.GONE : View.VISIBLE);
        // Cancel always closes and has no callback.
        findViewById(R.id.tips_dialog_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tips_dialog_confirm).setOnClickListener(v -> {
            // The listener is read from the builder when the button is clicked, not when the
            // dialog is built, so a listener set on the builder after create still applies.
            if (builder.confirmListener == null || !builder.confirmListener.onClick(this, v)) {
                dismiss();
            }
        });
    }

    public static class TipsDialogBuilder {
        private String content;
        private DialogBtnListener<TipsChangDialog> confirmListener;

        public TipsDialogBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        public TipsDialogBuilder setOnConfirmListener(DialogBtnListener<TipsChangDialog> confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public TipsChangDialog create(Context context) {
            return new TipsChangDialog(context, this);
        }
    }
}
