package vchat.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Common base of the app's own dialogs (TipsDialog, VerticalTipsDialog, ...): a plain Dialog, so
 * button listeners (DialogBtnListener) can be typed by the dialog they belong to.
 */
public class BaseDialog extends Dialog {

    /**
     * Adds nothing to Dialog; it only gives the dialogs a shared type.
     */
    public BaseDialog(@NonNull Context context) {
        super(context);
    }
}
