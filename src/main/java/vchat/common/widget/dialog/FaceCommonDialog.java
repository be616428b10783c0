/*
 * Fills a CommonDialog from builder values in one build call. The OK action is wrapped so that the
 * dialog always closes after it. Cancel gets no action of its own.
 */
package vchat.common.widget.dialog;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A CommonDialog built in one go: title, message, OK and cancel texts, and the OK action, which
 * gets the dialog and the pressed button; the dialog closes after the OK action ran.
 */
public class FaceCommonDialog extends CommonDialog {

    public interface OnOkListener {
        void onOk(FaceCommonDialog dialog, View view);
    }

    public FaceCommonDialog(@NonNull Context context) {
        super(context);
    }

    public static FaceDialogBuilder builder() {
        return new FaceDialogBuilder();
    }

    public static class FaceDialogBuilder {
        private String title;
        private String message;
        private String okText;
        private String cancelText;
        private OnOkListener onOkListener;

        public FaceDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public FaceDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public FaceDialogBuilder setOkText(String okText) {
            this.okText = okText;
            return this;
        }

        public FaceDialogBuilder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public FaceDialogBuilder setOnOkListener(OnOkListener onOkListener) {
            this.onOkListener = onOkListener;
            return this;
        }

        public FaceCommonDialog build(Context context) {
            FaceCommonDialog dialog = new FaceCommonDialog(context);
            dialog.setTitle(title);
            dialog.setContent(message);
            // With a null listener, cancel only dismisses. A null cancelText keeps the layout's
            // default label.
            dialog.setCancelButton(cancelText, null);
            // The wrapper passed here is never null, so CommonDialog's own dismiss-on-null branch
            // does not run. The wrapper does the dismissal itself after onOk. The builder's
            // onOkListener field is read when OK is clicked.
            dialog.setConfirmButton(okText, () -> {
                if (onOkListener != null) {
                    // The view handed to onOk is the window's decor view rather than the button.
                    // It is null if the dialog has no window.
                    onOkListener.onOk(dialog, dialog.getWindow() == null ? null : dialog.getWindow().getDecorView());
                }
                // This dismissal runs whether or not an OK listener was set, and after it returns.
                dialog.dismiss();
            });
            return dialog;
        }
    }
}
