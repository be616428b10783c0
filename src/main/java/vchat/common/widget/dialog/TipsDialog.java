/*
 * Inflates dialog_tips and fills it from a TipsDialogBuilder that the private constructor receives
 * whole. Every text may be given as a string or as a string resource. resolve turns each pair into
 * one string during construction, with the resource winning when its id is non-zero. Both buttons
 * go through onButtonClick, which lets the listener decide whether the dialog stays open. The
 * buttons' lambdas keep a reference to the builder and read its listener fields at click time.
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
 * The app's two-button tips dialog: an optional title, an optional content text, a cancel button
 * and a confirm button. Built with {@link #builder()}. A button whose listener is missing or
 * returns false closes the dialog.
 */
public class TipsDialog extends BaseDialog {

    public static TipsDialogBuilder builder() {
        return new TipsDialogBuilder();
    }

    /**
     * Private, so dialogs are created only through TipsDialogBuilder.build.
     */
    private TipsDialog(@NonNull Context context, TipsDialogBuilder builder) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tips);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(builder.cancelable);

        // A title or content that resolves to null or empty hides its view instead of leaving a
        // blank line.
        showText(findViewById(R.id.tips_dialog_title), builder.resolve(context, builder.title, builder.titleRes));
        showText(findViewById(R.id.tips_dialog_content), builder.resolve(context, builder.content, builder.contentRes));

        TextView confirm = findViewById(R.id.tips_dialog_confirm);
        String confirmText = builder.resolve(context, builder.confirmText, builder.confirmTextRes);
        // A null or empty confirm text keeps the label already in the layout.
        if (!TextUtils.isEmpty(confirmText)) {
            confirm.setText(confirmText);
        }
        confirm.setOnClickListener(v -> onButtonClick(builder.confirmListener, v));

        TextView cancel = findViewById(R.id.tips_dialog_cancel);
        String cancelText = builder.resolve(context, builder.cancelText, builder.cancelTextRes);
        if (!TextUtils.isEmpty(cancelText)) {
            cancel.setText(cancelText);
        }
        // Only hides the button; a hidden cancel cannot be clicked, so its listener is then never
        // run.
        cancel.setVisibility(builder.showCancel ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(v -> onButtonClick(builder.cancelListener, v));
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Dismisses unless the listener returns true; for example, a confirm listener that checks
     * input can return true to keep the dialog up.
     */
    private void onButtonClick(DialogBtnListener<TipsDialog> listener, View view) {
        if (listener == null || !listener.onClick(this, view)) {
            dismiss();
        }
    }

    /**
     * Collects the texts and listeners of a TipsDialog; a text given as a string resource is read
     * when the dialog is built.
     */
    public static class TipsDialogBuilder {
        private String title;
        private int titleRes;
        private String content;
        private int contentRes;
        private String confirmText;
        private int confirmTextRes;
        private String cancelText;
        private int cancelTextRes;
        private DialogBtnListener<TipsDialog> confirmListener;
        private DialogBtnListener<TipsDialog> cancelListener;
        private boolean cancelable = true;
        private boolean showCancel = true;

        /**
         * Each string setter clears the matching resource id, and each resource setter clears the
         * string, so whichever was called last decides. For example, setTitle("A") followed by
         * setTitle(R.string.x) shows the resource text.
         */
        public TipsDialogBuilder setTitle(String title) {
            this.title = title;
            this.titleRes = 0;
            return this;
        }

        public TipsDialogBuilder setTitle(int titleRes) {
            this.titleRes = titleRes;
            this.title = null;
            return this;
        }

        public TipsDialogBuilder setContent(String content) {
            this.content = content;
            this.contentRes = 0;
            return this;
        }

        public TipsDialogBuilder setContent(int contentRes) {
            this.contentRes = contentRes;
            this.content = null;
            return this;
        }

        public TipsDialogBuilder setConfirmText(String confirmText) {
            this.confirmText = confirmText;
            this.confirmTextRes = 0;
            return this;
        }

        public TipsDialogBuilder setConfirmText(int confirmTextRes) {
            this.confirmTextRes = confirmTextRes;
            this.confirmText = null;
            return this;
        }

        public TipsDialogBuilder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            this.cancelTextRes = 0;
            return this;
        }

        public TipsDialogBuilder setCancelText(int cancelTextRes) {
            this.cancelTextRes = cancelTextRes;
            this.cancelText = null;
            return this;
        }

        public TipsDialogBuilder setConfirmListener(DialogBtnListener<TipsDialog> confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public TipsDialogBuilder setCancelListener(DialogBtnListener<TipsDialog> cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        /** Whether back and a touch outside close the dialog; true by default. */
        public TipsDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Whether the cancel button is shown; true by default. */
        public TipsDialogBuilder setShowCancel(boolean showCancel) {
            this.showCancel = showCancel;
            return this;
        }

        /**
         * Each call makes a new dialog from the same builder, so dialogs built from one builder
         * share its listeners.
         */
        public TipsDialog build(Context context) {
            return new TipsDialog(context, this);
        }

        /**
         * A zero id means no resource was set: res 0 with text "Hi" yields "Hi", while a non-zero
         * res is looked up through context.getString.
         */
        private String resolve(Context context, String text, int res) {
            return res != 0 ? context.getString(res) : text;
        }
    }
}
